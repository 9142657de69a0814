/*
 * Hosts SDK pages and has no logic of its own. Each lifecycle event goes to JMessenger with a
 * negative code from -0x3E9 to -0x3EE and the activity itself as payload, so the handler can act
 * on it. Create and new-intent events also pass the intent extras.
 */
package cn.jiguang.ads.base.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.ads.base.handler.JMessenger;

public class JAdActivity extends Activity {

    public final static String TAG = "JAdActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        // Extras are null when the intent carries none, and they are passed through unchanged.
        Bundle extras = data.getExtras();
        JMessenger.getInstance().dispatchMessage(getApplicationContext(), -0x3E9, extras, this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        JMessenger.getInstance().dispatchMessage(getApplicationContext(), -0x3EA, extras, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        JMessenger.getInstance().dispatchMessage(getApplicationContext(), -0x3EB, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        JMessenger.getInstance().dispatchMessage(getApplicationContext(), -0x3EC, null, this);
    }

    /**
     * super.onBackPressed is not called, so the default finish does not happen here.
     */
    @Override
    public void onBackPressed() {
        // ActivityBusiness goes back in the page, or finishes the activity
        JMessenger.getInstance().dispatchMessage(getApplicationContext(), -0x3ED, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JMessenger.getInstance().dispatchMessage(getApplicationContext(), -0x3EE, null, this);
    }
}
