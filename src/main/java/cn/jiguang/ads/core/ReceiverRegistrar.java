/*
 * Registers a receiver on the application context with the given permission and handler. On API 33
 * and later it also passes RECEIVER_EXPORTED, so broadcasts from other apps that match the filter
 * can reach it.
 */
package cn.jiguang.ads.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

public class ReceiverRegistrar {

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter,
                                         String broadcastPermission, Handler scheduler) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.getApplicationContext().registerReceiver(receiver, filter, broadcastPermission, scheduler, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter, broadcastPermission, scheduler);
        }
    }

}
