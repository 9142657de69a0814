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

    public static volatile JAdDynamic instance;

    public LoadedResource loadedResource;

    public JAdDynamicImpl adImpl;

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

    public void observerCore(Context context) {
        if (JAdGlobal.isSupportDy()) {
            try {
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource != null) {
                    Class cls = loadedResource.getClass("cn.jiguang.ads.z.JAdObserver");
                    JObserver jObserver = (JObserver) cls.newInstance();
                    JObserverManager.getInstance().observer(jObserver);
                    Logger.refreshTag();
                    Logger.d(TAG, "use dy core observer");
                    return;
                }
            } catch (Throwable th) {
                Logger.w(TAG, "load core resource failed, error: " + th.getMessage());
            }
        }
        Logger.d(TAG, "use local core observer");
        JObserverManager.getInstance().observer(new JAdObserver());
    }

    public void observerNotify(Context context) {
        if (JAdGlobal.isSupportDy()) {
            try {
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource != null) {
                    Class cls = loadedResource.getClass("cn.jiguang.ads.z.JNotifyAdObserver");
                    JObserver jObserver = (JObserver) cls.newInstance();
                    JObserverManager.getInstance().observer(jObserver);
                    Logger.d(TAG, "use dy notify observer");
                    return;
                }
            } catch (Throwable th) {
                Logger.w(TAG, "load notify resource failed, error: " + th.getMessage());
            }
        }
        Logger.d(TAG, "use local notify observer");
        JObserverManager.getInstance().observer(new JNotifyAdObserver());
    }

    public void observerNative(Context context) {
        Class cls = null;
        if (JAdGlobal.isSupportDy()) {
            try {
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource != null) {
                    cls = loadedResource.getClass("cn.jiguang.ads.z.JNativeAdObserver");
                    Logger.d(TAG, "use dy native observer");
                }
            } catch (Throwable th) {
                Logger.w(TAG, "load native resource failed, error: " + th.getMessage());
            }
        }
        try {
            if (cls == null) {
                cls = Class.forName("cn.jiguang.ads.nativ.JNativeAdObserver");
                Logger.d(TAG, "use local native observer");
            }
            JObserver jObserver = (JObserver) cls.newInstance();
            JObserverManager.getInstance().observer(jObserver);
        } catch (Throwable th) {
            Logger.ww(TAG, "observerNative failed, error: " + th.getMessage());
        }
    }

    public void observerTransfer(Context context) {
        if (JAdGlobal.isSupportDy()) {
            try {
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource != null) {
                    Class cls = loadedResource.getClass("cn.jiguang.ads.z.JTransferObserver");
                    JObserver jObserver = (JObserver) cls.newInstance();
                    JObserverManager.getInstance().observer(jObserver);
                    Logger.d(TAG, "use dy transfer observer");
                    return;
                }
            } catch (Throwable th) {
                Logger.w(TAG, "load transfer resource failed, error: " + th.getMessage());
            }
        }
        Logger.d(TAG, "use local transfer observer");
        JObserverManager.getInstance().observer(new JTransferObserver());
    }

    public String getSDKVersionName(Context context) {
        if (JAdGlobal.isSupportDy()) {
            if (context == null) {
                return BuildConfig.UNION_SDK_VERSION_NAME;
            }
            try {
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource == null) {
                    return BuildConfig.UNION_SDK_VERSION_NAME;
                }
                if (adImpl == null) {
                    Class cls = loadedResource.getClass("cn.jiguang.ads.z.JAdInternal");
                    adImpl = (JAdDynamicImpl) cls.newInstance();
                }
                String versionName = adImpl.getSDKVersionName();
                return versionName;
            } catch (Throwable th) {
                // fall back to the bundled version
            }
        }
        return BuildConfig.UNION_SDK_VERSION_NAME;
    }

    public int getSDKVersionCode(Context context) {
        if (JAdGlobal.isSupportDy()) {
            if (context == null) {
                return BuildConfig.UNION_SDK_VERSION_CODE;
            }
            try {
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource == null) {
                    return BuildConfig.UNION_SDK_VERSION_CODE;
                }
                if (adImpl == null) {
                    Class cls = loadedResource.getClass("cn.jiguang.ads.z.JAdInternal");
                    adImpl = (JAdDynamicImpl) cls.newInstance();
                }
                int versionCode = adImpl.getSDKVersionCode();
                return versionCode;
            } catch (Throwable th) {
                // fall back to the bundled version
            }
        }
        return BuildConfig.UNION_SDK_VERSION_CODE;
    }

    public String getLogSuffix(Context context) {
        if (JAdGlobal.isSupportDy()) {
            if (context == null) {
                return "";
            }
            try {
                if (loadedResource == null) {
                    loadedResource = LoadedResource.loadResource(context);
                }
                if (loadedResource == null) {
                    return "";
                }
                if (adImpl == null) {
                    Class cls = loadedResource.getClass("cn.jiguang.ads.z.JAdInternal");
                    adImpl = (JAdDynamicImpl) cls.newInstance();
                }
                String logSuffix = adImpl.getLogSuffix();
                return logSuffix;
            } catch (Throwable th) {
                // no suffix when the dynamic part is unavailable
            }
        }
        return "";
    }
}
