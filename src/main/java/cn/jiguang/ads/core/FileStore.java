/*
 * Stores strings as files under the app's private files directory, laid out as baseDir/type/key.
 * Each file holds one string written with DataOutputStream.writeUTF and read back with readUTF. A
 * single shared instance is reached through getInstance. Writing returns null on any failure, and
 * reading returns an empty string on any failure, so callers cannot tell an empty stored value
 * from a missing or unreadable file.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.log.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileStore {

    /**
     * Lazily creates the shared instance with a double-checked lock on the class object.
     */
    public static FileStore getInstance() {
        if (instance == null) {
            synchronized (FileStore.class) {
                if (instance == null) {
                    instance = new FileStore();
                }
            }
        }
        return instance;
    }

    public static FileStore instance;

    public String getBaseDir(Context context) {
        // Gives a fixed subdirectory inside Context.getFilesDir(), which is private to the app.
        return context.getFilesDir().getAbsolutePath() + File.separator + "cn_jiguang_ads";
    }

    /**
     * Creates the base and type directories on demand and ignores the result of mkdirs. A
     * directory that cannot be created then shows up as a write failure and a null return.
     */
    public File saveFileInDir(Context context, String baseDir, String type, String key, String content) {
        File dir = new File(baseDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File typeDir = new File(dir + File.separator + type);
        if (!typeDir.exists()) {
            typeDir.mkdirs();
        }

        File file = new File(typeDir + File.separator + key);

        File result = writeFile(context, file, content);
        return result;
    }

    /**
     * Returns the same File on success or null on failure. FileOutputStream truncates an existing
     * file, so each call replaces the previous content.
     */
    public File writeFile(Context context, File file, String content) {
        if(file == null) {
            return null;
        }
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(file);
                 DataOutputStream dos = new DataOutputStream(fos)) {
                // writeUTF writes a two-byte length followed by modified UTF-8. Content over 65535
                // encoded bytes, or null content, throws and makes the method return null.
                dos.writeUTF(content);
            }
        } catch (Throwable e) {
            Logger.d("JAdFile", "writeFile failed " + e.getMessage());
            return null;
        }
        return file;
    }

    public String readFile(Context context, File file) {
        if (file == null) {
            return "";
        }
        try {
            if (!file.exists()) {
                return "";
            }

            try (FileInputStream fis = new FileInputStream(file);
                 DataInputStream dis = new DataInputStream(fis)) {
                // Reads exactly one writeUTF record. A file written any other way, or truncated,
                // throws and falls through to the empty string.
                return dis.readUTF();
            }
        } catch (Throwable e) {
            Logger.d("JAdFile", "readFile failed " + e.getMessage());
        }
        return "";
    }
}
