/*
 * Stand-in for the push core ("JCore"): not the maker's code, written from the ad SDK's calls.
 * It keeps the dispatch actions that SDKs register, runs the tasks handed to it on its own threads,
 * answers the events the SDK asks about from this device and the host app's manifest meta-data,
 * and keeps the link to the server (JCoreLink).
 */
package cn.jiguang.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import cn.jiguang.internal.JConstants;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JCoreManager {

    public static final String TAG = "JCore";

    /** Manifest meta-data the stand-in reads. */
    public static final String META_APPKEY = "JCORE_APPKEY";
    public static final String META_CHANNEL = "JCORE_CHANNEL";
    public static final String META_SERVER_HOST = "JCORE_SERVER_HOST";
    public static final String META_SERVER_PORT = "JCORE_SERVER_PORT";

    static final Map<String, String> actionClasses = new HashMap<>();
    static final Map<String, JDispatchAction> actions = new HashMap<>();
    static volatile Context appContext;
    static volatile boolean debugMode;
    static volatile JCoreLink link;

    /** Tasks that may block (downloads, HTTP) run here. */
    static final ExecutorService pool = Executors.newCachedThreadPool(r -> new Thread(r, "JCore-pool"));
    /** SDK messages run here, one after another. */
    static final ExecutorService serial = Executors.newSingleThreadExecutor(r -> new Thread(r, "JCore-JAD"));

    public static void addDispatchAction(String sdkType, String className) {
        synchronized (actions) {
            actionClasses.put(sdkType, className);
        }
    }

    static JDispatchAction getDispatchAction(String sdkType) {
        synchronized (actions) {
            JDispatchAction action = actions.get(sdkType);
            String className = actionClasses.get(sdkType);
            if (action == null && className != null) {
                try {
                    action = (JDispatchAction) Class.forName(className).newInstance();
                    actions.put(sdkType, action);
                } catch (Throwable e) {
                    Log.w(TAG, "create dispatch action " + className + " failed: " + e);
                }
            }
            return action;
        }
    }

    static List<String> sdkTypes() {
        synchronized (actions) {
            return new ArrayList<>(actionClasses.keySet());
        }
    }

    static void init(Context context) {
        synchronized (JCoreManager.class) {
            appContext = context.getApplicationContext();
            if (JConstants.isCallInit.get()) {
                return;
            }
            JConstants.isCallInit.set(true);
        }
        try {
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    for (String sdkType : sdkTypes()) {
                        JDispatchAction action = getDispatchAction(sdkType);
                        if (action != null) {
                            action.handleMessage(appContext, sdkType, intent);
                        }
                    }
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Throwable e) {
            Log.w(TAG, "register connectivity receiver failed: " + e);
        }
        link = new JCoreLink();
        link.start();
    }

    static Bundle metaData() {
        try {
            ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (Throwable e) {
            Log.w(TAG, "read meta-data failed: " + e);
        }
        return new Bundle();
    }

    static String metaString(String key) {
        Object value = metaData().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    static void runSerial(Runnable task) {
        serial.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                Log.w(TAG, "task failed: " + e);
            }
        });
    }

    /** Called by the link: a packet from the server goes to each action that takes its cmd. */
    static void onPacket(int cmd, int version, long rid, long msgId, byte[] body) {
        for (String sdkType : sdkTypes()) {
            JDispatchAction action = getDispatchAction(sdkType);
            if (action != null && action.isSupportedCMD(sdkType, cmd)) {
                action.dispatchMessage(appContext, sdkType, cmd, version, rid, msgId, java.nio.ByteBuffer.wrap(body));
            }
        }
    }

    /** Called by the link: 1 when it is up, -1 when it drops. */
    static void onLinkEvent(int event) {
        for (String sdkType : sdkTypes()) {
            JDispatchAction action = getDispatchAction(sdkType);
            if (action != null) {
                action.onEvent(appContext, sdkType, event, 0, event == 1 ? "connected" : "disconnected");
            }
        }
    }

    public static boolean getDebugMode() {
        return debugMode;
    }

    public static Object onEvent(Context context, String sdkType, int cmd, boolean flag, String action, Bundle bundle, Object... args) {
        return onEvent(context, sdkType, cmd, action, bundle, args);
    }

    public static Object onEvent(Context context, String sdkType, int cmd, String action, Bundle bundle, Object... args) {
        Context ctx = appContext != null ? appContext : context;
        switch (cmd) {
            case 3:
                // to JCore's process
                runSerial(() -> {
                    JDispatchAction dispatchAction = getDispatchAction(sdkType);
                    if (dispatchAction != null) {
                        dispatchAction.onActionRun(ctx, sdkType, action, bundle);
                    }
                });
                return null;
            case 6:
                return metaString(META_CHANNEL);
            case 7:
                return metaString(META_APPKEY);
            case 11:
            case 76:
            case 78:
                if (args != null && args.length > 0 && args[0] instanceof Runnable) {
                    pool.execute((Runnable) args[0]);
                }
                return null;
            case 75:
            case 77:
                if (args != null && args.length > 0 && args[0] instanceof Runnable) {
                    runSerial((Runnable) args[0]);
                }
                return null;
            case 14:
                Log.i(TAG, "report: " + (args != null && args.length > 0 ? args[0] : null));
                return null;
            case 16:
                JCoreLink current = link;
                if (current == null || bundle == null || !current.send(bundle.getInt("cmd"), bundle.getInt("ver"), bundle.getLong("rid"), 0, bundle.getByteArray("body"))) {
                    Log.w(TAG, "send failed, link is down");
                }
                return null;
            case 18:
                int level = (Integer) args[0];
                if (debugMode || level >= Log.WARN) {
                    Log.println(level, sdkType + (action == null ? "" : "-" + action), String.valueOf(args[2]));
                }
                return null;
            case 20:
                return link != null ? link.uid : 0L;
            case 26:
                try {
                    JSONObject wrapped = new JSONObject(String.valueOf(args[0]));
                    wrapped.put("type", args[1]);
                    wrapped.put("itime", System.currentTimeMillis() / 1000);
                    return wrapped;
                } catch (Throwable e) {
                    return null;
                }
            case 82:
                // no server has banned the SDK
                return Boolean.FALSE;
            case 86:
                try {
                    JSONObject device = new JSONObject();
                    device.put("imei1", "");
                    device.put("imei2", "");
                    device.put("joaid", "");
                    device.put("android_id", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
                    return device;
                } catch (Throwable e) {
                    return null;
                }
            case 91:
                return lastLocation(ctx);
            case 92:
                return String.valueOf(JConstants.SDK_VERSION_INT);
            case 97:
                List<String> names = new ArrayList<>();
                for (PackageInfo info : ctx.getPackageManager().getInstalledPackages(0)) {
                    names.add(info.packageName);
                }
                return names;
            default:
                // 29, 64 (no dynamic package here), 65, 72: nothing to do
                Log.d(TAG, "event " + cmd + " from " + sdkType);
                return null;
        }
    }

    static Bundle lastLocation(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("lot", location.getLongitude());
                    bundle.putDouble("lat", location.getLatitude());
                    return bundle;
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "no location: " + e);
        }
        return null;
    }
}
