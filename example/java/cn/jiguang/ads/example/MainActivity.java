package cn.jiguang.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.ads.notify.api.JNotifyAdApi;
import cn.jiguang.union.ads.base.api.JAdApi;
import cn.jiguang.union.ads.base.api.JAdConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example host app's one screen: starts the SDK and shows what comes back.
 */
public class MainActivity extends Activity {

    public static final String TAG = "JAdExample";
    public static final String PAGE = "home";

    /** What the app received, one line each. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public TextView log;
    public FrameLayout nativeContainer;
    public FrameLayout expressContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        nativeContainer = new FrameLayout(this);
        expressContainer = new FrameLayout(this);
        log = new TextView(this);
        root.addView(nativeContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
        root.addView(expressContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(log);
        setContentView(root);

        JAdApi.config(this, new JAdConfig.Builder().setLoggerEnable(true).build());
        JAdApi.init(this);
        JNativeAdApi.init(this);
        JNotifyAdApi.init(this);
        report("init done, tcp connected: " + JAdApi.isTcpConnected());
    }

    @Override
    protected void onResume() {
        super.onResume();
        JAdApi.onFragmentResumed(this, PAGE);
    }

    @Override
    protected void onPause() {
        JAdApi.onFragmentPaused(this, PAGE);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        JAdApi.onFragmentDestroyed(this, PAGE);
        super.onDestroy();
    }

    public void report(String line) {
        received.add(line);
        Log.i(TAG, line);
        runOnUiThread(() -> log.append(line + "\n"));
    }
}
