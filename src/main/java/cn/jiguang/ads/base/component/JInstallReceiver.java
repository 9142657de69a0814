/*
 * Listens for package-added broadcasts and forwards the new package's data string to JMessenger as
 * message -1101, with a null bundle.
 */
package cn.jiguang.ads.base.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;

public class JInstallReceiver extends BroadcastReceiver {

    public static final String TAG = "dlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other broadcast action is ignored, so only installs reach the dispatch below.
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            return;
        }
        // For this action Android sets the data to a package: URI, so the string is that URI
        // rather than a bare package name.
        String packageName =  intent.getDataString() ;
        Logger.d(TAG,"onReceiver - new apk installed, packageName: "+packageName);
        // A missing or empty data string stops here and nothing is dispatched.
        if ( TextUtils.isEmpty(packageName) ) {
            return ;
        }
        Logger.d(TAG,"package: "+packageName+" installed completed");
        JMessenger.getInstance().dispatchMessage(context, -1101, null, packageName);
    }
}
