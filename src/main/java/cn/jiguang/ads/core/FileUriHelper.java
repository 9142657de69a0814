/*
 * Turns a File into a Uri for sharing. When the class loads, the static block looks up the
 * androidx FileProvider, support-library FileProvider and JAdFileProvider classes by name, and
 * keeps null for any that are absent. getFileUri returns a plain file Uri on older platforms.
 * Otherwise it tries JAdFileProvider directly, then calls getUriForAuthority with three authority
 * names in turn, and takes the first result with a non-empty path. getUriForAuthority calls
 * getUriForFile by reflection, so neither support library is needed at compile time. getFileUri
 * returns null when every attempt fails.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.ads.base.component.JAdFileProvider;
import cn.jiguang.ads.base.log.Logger;

import java.io.File;
import java.lang.reflect.Method;

public class FileUriHelper {

    /**
     * Stays null when the class is not on the classpath, and getUriForAuthority then skips that
     * provider.
     */
    public static Class androidxFileProviderClass;
    public static Class supportFileProviderClass;
    public static Class jAdFileProviderClass;

    static {
        try {
            androidxFileProviderClass = Class.forName("androidx.core.content.FileProvider");
        } catch (ClassNotFoundException error) {
            androidxFileProviderClass = null;
        }

        try {
            supportFileProviderClass = Class.forName("android.support.v4.content.FileProvider");
        } catch (ClassNotFoundException error) {
            supportFileProviderClass = null;
        } finally {
            // This runs in finally, so the JAdFileProvider lookup happens whether or not the
            // support class was found.
            try {
                jAdFileProviderClass = Class.forName("cn.jiguang.ads.base.component.JAdFileProvider");
            } catch (ClassNotFoundException error) {
                jAdFileProviderClass = null;
            }
        }
    }

    public static Uri getFileUri(Context context, File file) {
        // Content Uris are used from API 29 on, and from API 24 on only when the app targets 24 or
        // higher. For example, a device on 26 running an app that targets 23 takes the else branch
        // and gets a file Uri.
        if (Build.VERSION.SDK_INT >= 29 || (Build.VERSION.SDK_INT >= 24 && context.getApplicationInfo().targetSdkVersion >= 24)) {
            try {
                String packageName = context.getPackageName();
                if (jAdFileProviderClass != null) {
                    // An exception here jumps to the outer catch and skips the three authority
                    // attempts below. Only a null or empty-path result falls through to them.
                    Uri uri = JAdFileProvider.getUriForFile(context, packageName + ".JAdFileProvider", file);
                    if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                        Logger.d("JDlChecker", "getUriForFile by JAdFileProvider");
                        return uri;
                    }
                }

                // Authorities are tried in the order packageName + .JAdFileProvider,
                // .file.provider, .fileprovider. A failure inside getUriForAuthority comes back as
                // Uri.EMPTY, so the next name is still tried.
                Uri inContentUri = getUriForAuthority(context, packageName + ".JAdFileProvider", file);
                if (inContentUri != null && !TextUtils.isEmpty(inContentUri.getPath())) {
                    Logger.d("JDlChecker", "getUriForFile by authority: " + packageName + ".JAdFileProvider");
                    return inContentUri;
                }

                inContentUri = getUriForAuthority(context, packageName + ".file.provider", file);
                if (inContentUri != null && !TextUtils.isEmpty(inContentUri.getPath())) {
                    Logger.d("JDlChecker", "getUriForFile by authority: " + packageName + ".file.provider");
                    return inContentUri;
                }

                inContentUri = getUriForAuthority(context, packageName + ".fileprovider", file);
                if (inContentUri != null && !TextUtils.isEmpty(inContentUri.getPath())) {
                    Logger.d("JDlChecker", "getUriForFile by authority: " + packageName + ".fileprovider");
                    return inContentUri;
                }
            } catch (Throwable e) {
                Logger.w("JDlChecker", "getUriForFile failed, error: " + e.getMessage());
            }
        } else {
            return Uri.fromFile(file);
        }
        Logger.w("JDlChecker", "can't get uri for file");
        return null;
    }

    public static Uri getUriForAuthority(Context ctx, String auth, File file) {
        Method method = null;
        // Uri.EMPTY, not null, is returned on every failure path, which is why getFileUri checks
        // the path and not only for null.
        Uri localUri = Uri.EMPTY;
        try {
            if (androidxFileProviderClass != null) {
                method = androidxFileProviderClass.getMethod("getUriForFile", Context.class, String.class, File.class);
                Logger.d("JDlChecker", "FileProvider androidx support->androidx");
            }
        } catch (Throwable error) {
            Logger.w("JDlChecker", "FileProvider androidx not find, " + error.getMessage());
            return localUri;
        }

        // the support library provider is only used when androidx is absent
        try {
            if (method == null && supportFileProviderClass != null) {
                method = supportFileProviderClass.getMethod("getUriForFile", Context.class, String.class, File.class);
                Logger.d("JDlChecker", "FileProvider support support->androidx");
            }
        } catch (Throwable error) {
            Logger.w("JDlChecker", "FileProvider support not find, " + error.getMessage());
            return localUri;
        }

        if (method != null) {
            try {
                // getUriForFile is static, so the receiver passed to invoke is null.
                localUri = (Uri) method.invoke(null, ctx, auth, file);
            } catch (Throwable error) {
                Logger.w("JDlChecker", "get file uri failed, " + error.getMessage());
                localUri = Uri.EMPTY;
            }
        }
        return localUri;
    }
}
