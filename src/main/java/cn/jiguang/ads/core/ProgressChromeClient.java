/*
 * Relays a WebView's page-load progress, as reported by the WebChromeClient callback, to an
 * optional listener together with the context given at construction.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ProgressChromeClient extends WebChromeClient {

    public Context context;
    public ProgressListener listener;

    public ProgressChromeClient(Context context, ProgressListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        super.onProgressChanged(webView, newProgress);
        // Without a listener, only the default WebChromeClient handling runs.
        if (listener == null) {
            return;
        }
        listener.onWebProgress(context, webView, newProgress);
    }

    public interface ProgressListener {
        void onWebProgress(Context context, WebView webView, int progress);
    }

}
