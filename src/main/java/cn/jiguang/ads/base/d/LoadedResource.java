/*
 * Finds an APK holding dynamically delivered code and resources and wraps it in a Resources object
 * and a class loader, so callers can look up its classes, resource IDs and drawables. loadResource
 * takes the APK from an asset copied into the cache directory when the global bundle flag
 * "local_dy" is true, or otherwise from the path in the map that JCoreManager.onEvent returns. The
 * outcome of the first completed attempt is cached in the static fields loadTried and
 * loadedResource, so later calls return the same instance or null without loading again. The
 * instance lookups rely on load having set resources, classLoader and packageName.
 */
package cn.jiguang.ads.base.d;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.api.JCoreManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoadedResource {

    public static final String TAG = "LoadedResource";

    /**
     * These three fields are set together by load; packageName comes from the APK's manifest and
     * prefixes every R class lookup.
     */
    public Resources resources;
    public ClassLoader classLoader;
    public String packageName;

    /**
     * Set once an attempt has finished, whatever its result; while it is true, loadResource
     * returns loadedResource without doing anything else.
     */
    public static AtomicBoolean loadTried = new AtomicBoolean(false);

    /**
     * Result of the finished attempt, or null when it failed.
     */
    public static LoadedResource loadedResource;


    /**
     * Any Throwable raised while loading is logged and turns into a null result that is cached
     * like any other failure.
     */
    public static LoadedResource loadResource(Context context) {
        try {
            if (loadTried.get()) {
                return loadedResource;
            }
            Logger.d(TAG, "load");
            // When this flag is true only the assets route is tried; the JCore route below is
            // skipped entirely.
            if (JAdGlobal.getBundle().getBoolean("local_dy", false)) {
                Logger.d(TAG, "load by assets");
                // A null path means the copy failed, so the load is skipped and the failure is
                // cached.
                String apkPath = copyAssetsFile(context, "jad-android-dynamic.apk", "jad-android-dynamic.jar");
                if (TextUtils.isEmpty(apkPath)) {
                    Logger.d(TAG, "there are no apk in assets");
                    loadedResource = null;
                } else {
                    loadedResource = load(context, apkPath, "", "");
                    if (loadedResource == null) {
                        Logger.d(TAG, "load failed");
                    } else {
                        Logger.d(TAG, "load success");
                    }
                }
                loadTried.set(true);
                return loadedResource;
            }
            // This returns null without marking the attempt as tried, so a later call checks again
            // once JCore is initialised.
            if (!JAdGlobal.isJCoreInit()) {
                loadedResource = null;
                Log.w(TAG, "load dynamic failed, because jcore not init");
                return loadedResource;
            }
            // A Map result is expected, with the APK path under "p"; a non-null result that is not
            // a Map leaves this block and reaches the shared failure path at the end.
            Object result = JCoreManager.onEvent(context, "JAD", 64, null, null, new Object[]{Integer.valueOf(23)});
            if (result == null) {
                Logger.w(TAG, "load dynamic failed");
                loadedResource = null;
                loadTried.set(true);
                return null;
            } else {
                Logger.d(TAG, "load dynamic:" + result);
                if (result instanceof Map) {
                    String pkgPath = (String) ((Map) result).get("p");
                    if (TextUtils.isEmpty(pkgPath)) {
                        loadTried.set(true);
                        loadedResource = null;
                        return null;
                    }
                    // Empty oat and library paths are handed to the dex class loader as they are.
                    loadedResource = load(context, pkgPath, "", "");
                    if (loadedResource != null) {
                        Logger.d(TAG, "load success");
                    }
                    loadTried.set(true);
                    return loadedResource;
                }
            }
        } catch (Throwable e) {
            Logger.w(TAG, "load failed:" + e.getMessage());
        }
        Logger.d(TAG, "load failed");
        loadTried.set(true);
        loadedResource = null;
        return null;
    }

    /**
     * Returns the absolute path of the copy in the cache directory. If any step throws, the target
     * file is deleted and null is returned.
     */
    public static String copyAssetsFile(Context context, String file, String outFile) {

        File targetFile = new File(context.getCacheDir(), outFile);
        try {
            // A copy older than the installed app is copied again. The copy is written whole to a
            // temporary file and then renamed, so an interrupted copy is never taken for one.
            long installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            if (!targetFile.exists() || targetFile.lastModified() < installTime) {
                File tmpFile = new File(context.getCacheDir(), outFile + ".tmp");
                // A leftover .tmp file is kept here, but the FileOutputStream below truncates it
                // before writing.
                tmpFile.createNewFile();
                AssetManager am = context.getAssets();
                try (InputStream in = am.open(file);
                     FileOutputStream out = new FileOutputStream(tmpFile.getAbsolutePath())) {
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    // read returns -1 only at the end of the asset, and each pass writes just the
                    // len bytes that were read.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                // A failed rename is raised as an IOException, so the catch block deletes the
                // target and the method returns null.
                if (!tmpFile.renameTo(targetFile)) {
                    throw new IOException("rename failed");
                }
            }
            return targetFile.getAbsolutePath();
        } catch (Throwable e) {
            Logger.ww(TAG, "copy assets file failed:" + e.getMessage());
            targetFile.delete();
        }
        return null;
    }

    /**
     * Returns null when the package manager cannot parse the archive; reflection failures are
     * thrown to the caller.
     */
    public static LoadedResource load(Context context, String apkfile, String oatPath, String libPath) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        PackageInfo packageInfo;
        if ((packageInfo = queryPackageInfo(context, apkfile)) == null) {
            Logger.d(TAG, "info is null");
            return null;
        }
        Logger.d(TAG, "pkg name:" + packageInfo.packageName);
        // The AssetManager is created reflectively and pointed at the APK through addAssetPath,
        // which is also looked up by reflection.
        AssetManager assetManager = AssetManager.class.newInstance();
        Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
        addAssetPath.invoke(assetManager, apkfile);
        // Display metrics and configuration come from the host context, so the APK's resources
        // resolve for the current screen and locale.
        Resources resources = new Resources(assetManager, context.getResources().getDisplayMetrics(),
                context.getResources().getConfiguration());
        LoadedResource loadedResource = new LoadedResource();
        loadedResource.setResources(resources);
        loadedResource.setPackageName(packageInfo.packageName);
        // The app's class loader becomes the fallback for classes that neither the platform nor
        // the APK provides.
        JAdDexClassLoader dexClassLoader = new JAdDexClassLoader(apkfile, oatPath, libPath, context.getClassLoader());
        loadedResource.setClassLoader(dexClassLoader);
        Logger.d(TAG, "build resource:" + apkfile);
        return loadedResource;
    }

    /**
     * Reads the archive's manifest without installing it; the result is null when the file cannot
     * be parsed.
     */
    public static PackageInfo queryPackageInfo(Context context, String apkfile) {
        return context.getPackageManager().getPackageArchiveInfo(apkfile, PackageManager.GET_ACTIVITIES);
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public ClassLoader getClassLoader() {
        return this.classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Reads a static field from the APK's generated R inner class; for example, type "drawable"
     * and packageName "a.b" give class a.b.R$drawable. The method returns 0 when the class or
     * field cannot be read.
     */
    public int getResourceID(String type, String fieldName) {
        int resourceID = 0;
        String resouceClassName = packageName + ".R$" + type;

        Logger.d(TAG, "resource class:" + resouceClassName + ",fieldName:" + fieldName);

        try {
            Field field = classLoader.loadClass(resouceClassName).getField(fieldName);
            // The field's value is unboxed to an int; a non-Integer value throws and is caught,
            // leaving 0.
            resourceID = (Integer) field.get(null);
        } catch (Throwable e) {
            Logger.ww(TAG, "[getResourceID] failed:" + e.getMessage());
        }
        return resourceID;
    }

    /**
     * Returns null instead of throwing when classLoader cannot find the class.
     */
    public Class getClass(String className) {
        Class c = null;

        try {
            c = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            Logger.ww(TAG, "[getClass] failed:" + e.getMessage());
            return null;
        }

        return c;
    }

    public Drawable getDrawable(String packageName, String fieldName) {
        try {
            // A missing name yields ID 0, which Resources.getDrawable rejects by throwing; that
            // and any other failure are logged and give null.
            int resourceID = getResourceID("drawable", fieldName);

            Drawable drawable = resources.getDrawable(resourceID);

            return drawable;
        } catch (Throwable e) {
            Logger.ww(TAG, "[getDrawable] failed:" + e.getMessage());
        }

        return null;
    }
}
