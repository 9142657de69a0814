/*
 * Loads a separate package archive at runtime and exposes its classes through a plugin class
 * loader. load picks the archive path in one of two ways: from an asset copied to the cache when
 * the local_dy flag is set, or from a Map returned by JCoreManager.onEvent. It hands that path to
 * loadFromPath, which reads the package info, builds an AssetManager and Resources for the archive
 * and attaches a PluginClassLoader. The outcome is memoized in the static loaded flag and
 * instance, so after the first decisive call, success or failure, load returns that same result
 * without retrying.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.ads.base.d.LoadedResource;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.api.JCoreManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DynamicResource {

    /**
     * Set once load reaches a final outcome; it stays false when jcore is not yet initialised, so
     * that case is retried on the next call.
     */
    public static AtomicBoolean loaded = new AtomicBoolean(false);
    public ClassLoader classLoader;
    /**
     * Result of the last load; null after any failure, and returned as is once loaded is true.
     */
    public static DynamicResource instance;

    public void setResources(Resources resources) {

    }

    public void setPackageName(String packageName) {

    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Resolves a class from the plugin archive through the loader set by loadFromPath; returns
     * null and logs when the class is absent, so callers must check the result.
     */
    public Class loadClass(String name) {
        try {
            return classLoader.loadClass(name);
        } catch (ClassNotFoundException e) {
            Logger.ww("LoadedResource", "[getClass] failed:" + e.getMessage());
            return null;
        }
    }

    public static DynamicResource load(Context context) {
        try {
            if (loaded.get()) {
                return instance;
            }
            Logger.d("LoadedResource", "load");
            // The local_dy flag switches to an archive bundled in assets, which is copied to the
            // cache first so it can be read by file path.
            if (JAdGlobal.getBundle().getBoolean("local_dy", false)) {
                Logger.d("LoadedResource", "load by assets");
                String apkPath = copyAssetToCache(context, "jad-android-dynamic.apk", "jad-android-dynamic.jar");
                if (TextUtils.isEmpty(apkPath)) {
                    Logger.d("LoadedResource", "there are no apk in assets");
                    loaded.set(true);
                    instance = null;
                    return instance;
                }
                instance = loadFromPath(context, apkPath, "", "");
                if (null == instance) {
                    Logger.d("LoadedResource", "load failed");
                } else {
                    Logger.d("LoadedResource", "load success");
                }
                loaded.set(true);
                return instance;
            }
            // This branch returns without setting loaded, unlike the other failures, so a later
            // call can still succeed after jcore initialises.
            if (!JAdGlobal.isJCoreInit()) {
                Log.w("LoadedResource", "load dynamic failed, because jcore not init");
                instance = null;
                return null;
            }
            // The core is asked for the archive; only a Map holding a non-empty "p" path leads to
            // a load, and any other non-null result falls through to the failure path at the end.
            Object object = JCoreManager.onEvent(context, "JAD", 64, null, null,
                    new Object[]{23});
            if (object == null) {
                Logger.w("LoadedResource", "load dynamic failed");
                loaded.set(true);
                instance = null;
                return instance;
            }
            Logger.d("LoadedResource", "load dynamic:" + object);
            if (object instanceof Map) {
                String p = (String) ((Map) object).get("p");
                if (TextUtils.isEmpty(p)) {
                    loaded.set(true);
                    instance = null;
                    return instance;
                }
                instance = loadFromPath(context, p, "", "");
                if (null != instance) {
                    Logger.d("LoadedResource", "load success");
                }
                loaded.set(true);
                return instance;
            }
        } catch (Throwable e) {
            Logger.w("LoadedResource", "load failed:" + e.getMessage());
        }
        // Reached after any exception or a non-Map result; both are cached as a lasting failure.
        Logger.d("LoadedResource", "load failed");
        loaded.set(true);
        instance = null;
        return instance;
    }

    public static String copyAssetToCache(Context context, String assetName, String fileName) {
        return LoadedResource.copyAssetsFile(context, assetName, fileName);
    }

    public static DynamicResource loadFromPath(Context context, String path, String pluginClassPath, String nativeLibDir)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        // Null package info means the file could not be parsed as a package, and the method
        // returns null.
        PackageInfo packageInfo = getPackageInfo(context, path);
        if (null != packageInfo) {
            Logger.d("LoadedResource", "pkg name:" + packageInfo.packageName);
            AssetManager assetManager = AssetManager.class.newInstance();
            // register the archive's resources through the hidden addAssetPath method
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assetManager, path);
            // The new Resources reuse the host's display metrics and configuration, so the
            // archive's resources resolve for the same screen and locale.
            Resources newResource = new Resources(assetManager, context.getResources().getDisplayMetrics(), context.getResources().getConfiguration());
            DynamicResource resources = new DynamicResource();
            resources.setResources(newResource);
            resources.setPackageName(packageInfo.packageName);
            // The plugin loader takes the host's class loader as its parent.
            resources.setClassLoader(new PluginClassLoader(path, pluginClassPath, nativeLibDir, context.getClassLoader()));
            Logger.d("LoadedResource", "build resource:" + path);
            return resources;
        } else {
            Logger.d("LoadedResource", "info is null");
        }
        return null;
    }

    public static PackageInfo getPackageInfo(Context context, String filePath) {
        // GET_ACTIVITIES asks for the archive's activities as well; the package manager yields
        // null for an archive it cannot read.
        return context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
    }
}
