/*
 * WebViewClient that intercepts links ending in .apk and turns each one into download message 1201
 * sent through JMessenger; every other URL is left for the WebView to load.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;

/**
 * 广告页面的 WebViewClient：页面里的 .apk 链接交给下载（消息 1201，带上 url 与 download_entity）
 */
public class AdWebViewClient extends WebViewClient {

    public final Context context;
    public final String sequence;
    public final Bundle extras;

    public AdWebViewClient(Context context, String sequence) {
        this(context, sequence, new Bundle());
    }

    public AdWebViewClient(Context context, String sequence, Bundle extras) {
        this.context = context;
        this.sequence = sequence;
        // A null extras becomes an empty Bundle, so shouldOverrideUrlLoading can always copy it.
        this.extras = extras != null ? extras : new Bundle();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Funnels the request-based overload into the String one, so both paths share the same
        // check.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The match is case-sensitive and covers the whole URL, so x.APK and x.apk?v=1 both load
        // normally.
        if (url == null || !url.endsWith(".apk")) {
            return false;
        }
        Logger.d("JAdWebViewClient", "download apk from web page, sequence: " + sequence + ", url: " + url);
        // Copying keeps the shared extras free of the url key across calls.
        Bundle bundle = new Bundle(extras);
        bundle.putString("url", url);
        JMessenger.getInstance().dispatchMessage(context, 1201, bundle, null);
        return true;
    }
}
