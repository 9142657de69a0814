/*
 * Shows an ad page in a web view inside a host Activity, which forwards its lifecycle and back-key
 * calls here and passes itself as an Object. setupViews builds the screen: it inflates the layout
 * found by resource name, wires the back and close buttons, creates a SwipeWebView, attaches a
 * page client or a progress client, and loads the url. The singleton's webView, progressBar and
 * titleView fields are shared by every call, so they track only the activity that last ran
 * setupViews. onResume and onPause forward to that web view, and onDestroy tears it down.
 */
package cn.jiguang.ads.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jiguang.ads.base.log.Logger;

public class ActivityBusiness {

    @SuppressLint("StaticFieldLeak")
    public static ActivityBusiness instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static ActivityBusiness getInstance() {
        if (instance == null) {
            synchronized (ActivityBusiness.class) {
                if (instance == null) {
                    instance = new ActivityBusiness();
                }
            }
        }
        return instance;
    }


    /**
     * All three fields stay null until setupViews runs, and the methods below return early on
     * null.
     */
    public ProgressBar progressBar;
    public TextView titleView;
    public SwipeWebView webView;

    /**
     * Anything that is not an Activity is ignored. Otherwise fixWebViewProcess runs before
     * setupViews creates any WebView.
     */
    public void onCreate(Context context, Bundle savedInstanceState, Object activity) {
        if(activity instanceof Activity) {
            SystemUtil.fixWebViewProcess(context);

            // 禁止截屏
            ((Activity) activity).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
            setupViews((Activity) activity, savedInstanceState);
        }
    }

    /**
     * Repeats the onCreate setup. Each start sets the content view again and loads the url in a
     * new SwipeWebView; the previous one is destroyed.
     */
    public void onStart(Context context, Bundle savedInstanceState, Object activity) {
        if(activity instanceof Activity) {
            SwipeWebView previous = webView;
            ((Activity) activity).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
            setupViews((Activity) activity, savedInstanceState);
            // The new content view has taken the previous one out of the window.
            if (previous != null && previous != webView) {
                previous.destroy();
            }
        }
    }

    public void onResume(Context context, Bundle savedInstanceState, Object activity) {
        if (webView == null) {
            return;
        }
        this.webView.onResume();
    }

    public void onPause(Context context, Bundle savedInstanceState, Object activity) {
        if (webView == null) {
            return;
        }
        this.webView.onPause();
    }


    /**
     * Steps back through the page history first, and finishes only when there is no history or no
     * web view. For example, after one link is followed, the first back returns to the landing
     * page and the second finishes the activity.
     */
    public void onBackPressed(Context context, Bundle savedInstanceState, Object activity) {
        if(activity instanceof Activity) {
            Activity theActivity = (Activity) activity;
            if (webView == null || !webView.canGoBack()) {
                theActivity.finish();
            } else {
                webView.goBack();
            }
        }
    }

    /**
     * Any Throwable is logged and not rethrown, so a failed teardown does not propagate out of the
     * host's onDestroy.
     */
    public void onDestroy(Context context, Bundle savedInstanceState, Object activity) {
        try {
            if (webView == null) {
                return;
            }
            ViewParent parent = webView.getParent();
            // A detached view has no parent to leave, and is still destroyed.
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
                ((ViewGroup) parent).removeAllViews();
            }

            // JavaScript is turned off and the children are removed before destroy(), after the
            // view has left its parent.
            this.webView.getSettings().setJavaScriptEnabled(false);
            this.webView.removeAllViews();
            this.webView.destroy();

            // release window
            if (activity instanceof Activity) {
                // Emptying the decor view drops the window's whole content hierarchy.
                ViewGroup decorView = (ViewGroup) ((Activity) activity).getWindow().getDecorView();
                decorView.removeAllViews();
                this.progressBar = null;
                this.titleView = null;
            }

        } catch (Throwable throwable) {
            Logger.w("JActivityBusiness", "onDestroy failed " + throwable.getMessage());
        }
    }

    /**
     * Every layout and id is looked up by name in the host app's package. A missing name yields 0,
     * a later call throws, and the catch finishes the activity.
     */
    public final void setupViews(final Activity activity, Bundle savedInstanceState) {
        try {
            String packageName = activity.getPackageName();
            activity.setContentView(activity.getResources().getIdentifier("jad_layout", "layout", packageName));

            ImageButton backButton = activity.findViewById(activity.getResources().getIdentifier("jad_back", "id", packageName));
            // Goes through onBackPressed, so the on-screen back button follows the same
            // history-then-finish rule as the back key.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Context context = v.getContext();
                        if (context == null) {
                            return;
                        }
                        if (context instanceof Activity) {
                            Activity theActivity = (Activity) context;
                            onBackPressed(context, null, theActivity);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });

            ImageButton closeButton = activity.findViewById(activity.getResources().getIdentifier("jad_close", "id", packageName));
            // Close finishes the activity at once, whatever history the page has.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Context context = v.getContext();
                        if (context == null) {
                            return;
                        }
                        if (context instanceof Activity) {
                            Activity theActivity = (Activity) context;
                            theActivity.finish();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });

            titleView = activity.findViewById(activity.getResources().getIdentifier("jad_title", "id", packageName));
            titleView.setSingleLine(true);
            progressBar = activity.findViewById(activity.getResources().getIdentifier("jad_progressbar", "id", packageName));
            // A max of 100 matches the percentage that setProgress receives.
            progressBar.setMax(100);

            FrameLayout frameLayout = activity.findViewById(activity.getResources().getIdentifier("jad_view", "id", packageName));
            // The bundle carries launch arguments under "sequence", "url" and "type". A null
            // bundle throws, and the catch finishes the activity.
            String sequence = savedInstanceState.getString("sequence");
            String url = savedInstanceState.getString("url");
            int adType = savedInstanceState.getInt("type", 0);

            webView = new SwipeWebView(activity.getApplicationContext());
            // Type 0, which is also used when the key is absent, gets AdWebViewClient. Any other
            // value gets the progress client that drives the bar and the title. With type 0 this
            // code sets no chrome client, so the bar and title are not updated.
            if(adType == 0) {
                AdWebViewClient webViewClient = new AdWebViewClient(activity.getApplicationContext(), sequence, savedInstanceState);
                webView.setWebViewClient(webViewClient);
            }else {
                ProgressChromeClient chromeClient = new ProgressChromeClient(activity.getApplicationContext(),
                        new ProgressChromeClient.ProgressListener() {
                            @Override
                            public void onWebProgress(Context context, WebView webView, int progress) {
                                if (webView == null) {
                                    return;
                                }
                                setProgress(progress);
                                setTitle(webView);
                            }
                        });
                webView.setWebChromeClient(chromeClient);
            }
            // The settings are applied before the view is added and the url loaded, so the first
            // load already uses them.
            WebSettings webSettings = webView.getSettings();
            SystemUtil.configureWebSettings(webSettings);
            SystemUtil.fixWebViewSecurity(this.webView);
            SystemUtil.enableHiddenWebSetting(webSettings);
            frameLayout.addView(webView);
            webView.loadUrl(url);
        }catch (Throwable throwable) {
            Logger.w("JActivityBusiness", "onCreate failed " + throwable.getMessage());
            activity.finish();
        }
    }

    /**
     * A progress of 40 fills the bar to 40. A progress of 100 hides the bar, and nothing here
     * shows it again.
     */
    public final void setProgress(int progress) {
        if (progressBar == null) {
            return;
        }
        if (progress == 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setProgress(progress);
        }
    }

    public final void setTitle(WebView webView) {
        if (titleView == null) {
            return;
        }
        String title = webView.getTitle();
        // Skips the update when the title is unchanged, or not there yet.
        if (title == null || TextUtils.equals(titleView.getText(), title)) {
            return;
        }
        if (title.startsWith("http")
                || title.startsWith("file://")
                || title.startsWith("android-app://")) {
        } else {
            titleView.setText(title);
        }
    }
}
