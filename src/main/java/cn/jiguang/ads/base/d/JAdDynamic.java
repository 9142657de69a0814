/*
 * Chooses and registers ad observers and answers version and log-suffix queries, preferring
 * classes loaded at runtime through LoadedResource over the ones compiled into this module. When
 * JAdGlobal.isSupportDy() holds, each observer method loads the resource on first need, builds a
 * named class from it and registers the result with JObserverManager. Otherwise, or when loading
 * fails, it registers the built-in observer. The loaded resource and the JAdInternal instance live
 * on the one shared instance and are reused by later calls.
 */
package cn.jiguang.ads.base.d;

import android.content.Context;

import cn.jiguang.ads.base.BuildConfig;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.observer.JObserver;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.ads.core.JAdObserver;
import cn.jiguang.ads.notify.JNotifyAdObserver;
import cn.jiguang.ads.transfer.JTransferObserver;

public class JAdDynamic {

    public static final String TAG = "JAdDy";
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object.
     */
    public volatile static JAdDynamic instance;
    /**
     * Set by the first method that loads it; while loadResource keeps returning null, every call
     * tries again.
     */
    public LoadedResource loadedResource;
    /**
     * Created from the loaded JAdInternal class on the first version or log-suffix query and
     * reused by all three of those methods.
     */
    public JAdDynamicImpl adImpl;

    /**
     * Double-checked creation: the outer check skips the lock once the instance exists, and the
     * inner check stops a thread that waited on the lock from building a second one.
     */
    public static JAdDynamic getInstance() {
        if (instance == null) {
            synchronized (JAdDynamic.class) {
                if (instance == null) {
                    instance = new JAdDynamic();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the loaded JAdObserver when it can be built, else the local JAdObserver; only this
     * observer path refreshes the Logger tag after switching to the loaded class.
     */
    public void observerCore(Context context) {
        if (JAdGlobal.isSupportDy()) {
            try {
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource != null) {
                    Class<?> clazz = loadedResource.getClass("cn.jiguang.ads.z.JAdObserver");
                    // newInstance needs an accessible no-argument constructor, and the cast throws
                    // if the class is not a JObserver; either failure lands in the catch below and
                    // falls back to the local observer.
                    JObserver observer = (JObserver) clazz.newInstance();
                    JObserverManager.getInstance().observer(observer);
                    Logger.refreshTag();
                    Logger.d(TAG, "use dy core observer");
                    // Returning here keeps the local observer from also being registered.
                    return;
                }
            } catch (Throwable e) {
                Logger.w(TAG, "load core resource failed, error: " + e.getMessage());
            }
        }
        Logger.d(TAG, "use local core observer");
        JObserverManager.getInstance().observer(new JAdObserver());
    }

    /**
     * Same loaded-first, local-fallback flow as observerCore, for the notify observer, without the
     * Logger tag refresh.
     */
    public void observerNotify(Context context) {
        if (JAdGlobal.isSupportDy()) {
            try {
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource != null) {
                    Class<?> clazz = loadedResource.getClass("cn.jiguang.ads.z.JNotifyAdObserver");
                    JObserver observer = (JObserver) clazz.newInstance();
                    JObserverManager.getInstance().observer(observer);
                    Logger.d(TAG, "use dy notify observer");
                    return;
                }
            } catch (Throwable e) {
                Logger.w(TAG, "load notify resource failed, error: " + e.getMessage());
            }
        }
        Logger.d(TAG, "use local notify observer");
        JObserverManager.getInstance().observer(new JNotifyAdObserver());
    }

    /**
     * Unlike the other observer methods, the local class is looked up by name and instantiation
     * sits in an outer try. If the loaded class is found but cannot be instantiated, or the local
     * class cannot be found, the outer catch logs it and no native observer is registered.
     */
    public void observerNative(Context context) {
        try {
            Class<?> clazz = null;
            if (JAdGlobal.isSupportDy()) {
                try {
                    if (loadedResource == null) {
                        loadedResource = LoadedResource.loadResource(context);
                    }
                    if (loadedResource != null) {
                        clazz = loadedResource.getClass("cn.jiguang.ads.z.JNativeAdObserver");
                        Logger.d(TAG, "use dy native observer");
                    }
                } catch (Throwable e) {
                    Logger.w(TAG, "load native resource failed, error: " + e.getMessage());
                }
            }
            // Reached when dynamic loading is off, the resource is null, or loading threw.
            if (clazz == null) {
                clazz = Class.forName("cn.jiguang.ads.nativ.JNativeAdObserver");
                Logger.d(TAG, "use local native observer");
            }
            JObserver observer = (JObserver) clazz.newInstance();
            JObserverManager.getInstance().observer(observer);
        } catch (Throwable e) {
            Logger.ww(TAG, "observerNative failed, error: " + e.getMessage());
        }
    }

    /**
     * Same flow as observerNotify, for the transfer observer.
     */
    public void observerTransfer(Context context) {
        if (JAdGlobal.isSupportDy()) {
            try {
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource != null) {
                    Class<?> clazz = loadedResource.getClass("cn.jiguang.ads.z.JTransferObserver");
                    JObserver observer = (JObserver) clazz.newInstance();
                    JObserverManager.getInstance().observer(observer);
                    Logger.d(TAG, "use dy transfer observer");
                    return;
                }
            } catch (Throwable e) {
                Logger.w(TAG, "load transfer resource failed, error: " + e.getMessage());
            }
        }
        Logger.d(TAG, "use local transfer observer");
        JObserverManager.getInstance().observer(new JTransferObserver());
    }

    /**
     * Returns BuildConfig.UNION_SDK_VERSION_NAME when dynamic loading is unsupported, the context
     * is null, the resource cannot be loaded, or anything throws; otherwise it asks the loaded
     * JAdInternal. The null-context check runs first, so it returns the local name even when a
     * resource is already loaded.
     */
    public String getSDKVersionName(Context context) {
        String versionName;
        if (JAdGlobal.isSupportDy()) {
            try {
                if (context == null) {
                    return BuildConfig.UNION_SDK_VERSION_NAME;
                }
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource == null) {
                    return BuildConfig.UNION_SDK_VERSION_NAME;
                }
                if (adImpl == null) {
                    // The cast requires the loaded class to implement JAdDynamicImpl; a failure is
                    // caught and the local value returned, leaving adImpl null so the next call
                    // tries again.
                    Class<?> clazz = loadedResource.getClass("cn.jiguang.ads.z.JAdInternal");
                    adImpl = (JAdDynamicImpl) clazz.newInstance();
                }
                versionName = adImpl.getSDKVersionName();
            } catch (Throwable throwable) {
                versionName = BuildConfig.UNION_SDK_VERSION_NAME;
            }
        } else {
            versionName = BuildConfig.UNION_SDK_VERSION_NAME;
        }
        return versionName;
    }

    /**
     * Same fallbacks as getSDKVersionName, with BuildConfig.UNION_SDK_VERSION_CODE as the local
     * value.
     */
    public int getSDKVersionCode(Context context) {
        int versionCode;
        if (JAdGlobal.isSupportDy()) {
            try {
                if (context == null) {
                    return BuildConfig.UNION_SDK_VERSION_CODE;
                }
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource == null) {
                    return BuildConfig.UNION_SDK_VERSION_CODE;
                }
                if (adImpl == null) {
                    Class<?> clazz = loadedResource.getClass("cn.jiguang.ads.z.JAdInternal");
                    adImpl = (JAdDynamicImpl) clazz.newInstance();
                }
                versionCode = adImpl.getSDKVersionCode();
            } catch (Throwable throwable) {
                versionCode = BuildConfig.UNION_SDK_VERSION_CODE;
            }
        } else {
            versionCode = BuildConfig.UNION_SDK_VERSION_CODE;
        }
        return versionCode;
    }

    /**
     * Same fallbacks as getSDKVersionName, but the local value is an empty string.
     */
    public String getLogSuffix(Context context) {
        String logSuffix;
        if (JAdGlobal.isSupportDy()) {
            try {
                if (context == null) {
                    return "";
                }
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource == null) {
                    return "";
                }
                if (adImpl == null) {
                    Class<?> clazz = loadedResource.getClass("cn.jiguang.ads.z.JAdInternal");
                    adImpl = (JAdDynamicImpl) clazz.newInstance();
                }
                logSuffix = adImpl.getLogSuffix();
            } catch (Throwable throwable) {
                logSuffix = "";
            }
        } else {
            logSuffix = "";
        }
        return logSuffix;
    }


}
