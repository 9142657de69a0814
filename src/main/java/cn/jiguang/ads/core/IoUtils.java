/*
 * Reads, writes and prunes raw files. readStream drains a stream into bytes. writeBytes and
 * writeString create missing parent folders and report success as a boolean instead of throwing.
 * getCacheDirPath makes a folder under the cache directory and trims it to a file count before a
 * caller writes into it.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 文件读写工具（原始字节，不同于 FileStore 的 writeUTF 格式）
 */
public class IoUtils {

    public static final String TAG = "IoUtils";

    /**
     * Close failures are ignored and null is accepted, so this can run in any finally block.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * 缓存目录 cacheDir/dir/sub/，以分隔符结尾；文件数超过 limit 时删除最旧的
     */
    public static String getCacheDirPath(Context context, String dir, String sub, int limit) {
        // The result of mkdirs is not checked. listFiles gives null when the folder is missing,
        // and then pruning is skipped.
        File folder = new File(new File(context.getCacheDir(), dir), sub);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File[] files = folder.listFiles();
        // The oldest entries by lastModified are deleted until limit remain. With limit 10 and 13
        // files, the 3 oldest go. Pruning runs before the caller writes, so the folder can hold
        // limit + 1 afterwards.
        if (files != null && files.length > limit) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < files.length - limit; i++) {
                files[i].delete();
            }
        }
        // The trailing separator lets callers append a file name directly.
        return folder.getAbsolutePath() + File.separator;
    }

    public static File getFileInFilesDir(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The stream is read until -1 in 4096-byte chunks but not closed; the caller owns closing it.
     */
    public static byte[] readStream(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * An existing file is overwritten. Any failure, including parent creation, is logged and
     * returns false.
     */
    public static boolean writeBytes(File file, byte[] bytes) {
        FileOutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(bytes);
            return true;
        } catch (Throwable e) {
            Logger.w(TAG, "write " + file + " failed " + e.getMessage());
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    public static boolean writeString(File file, String text) {
        // text is encoded before writeBytes is entered, so a null text throws to the caller
        // instead of returning false.
        return writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
