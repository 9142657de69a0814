/*
 * Probes one or more URLs with GET before a download and reports through ConnectListener whether
 * every one answered 200. The report also carries the summed content length and whether any URL
 * sent Accept-Ranges: bytes. JRun goes through urls in order and stops at the first non-200, and
 * an empty list ends in onError("server error: 0"). The running flag is true while JRun works, and
 * worker holds its thread so that cancel can interrupt it.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.handler.JRunnable;
import cn.jiguang.ads.base.log.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class UrlConnectTask extends JRunnable {

    public String url;
    public List<String> urls;
    public final ConnectListener listener;
    public volatile boolean running;
    public volatile Thread worker;

    public UrlConnectTask(Context context, String url, ConnectListener listener) {
        this.url = url;
        this.listener = listener;
        urls = new ArrayList<String>() {{
            add(url);
        }};
        mName = "JConnectThread";
    }

    @Override
    public void JRun() {
        worker = Thread.currentThread();
        running = true;
        boolean isUrlAvailable = false;
        HttpURLConnection con = null;
        boolean isSupportRange = false;
        int responseCode = 0;
        int fileSize = 0;
        try {
            for (String u : urls) {
                // url tracks the current entry so that the exception log names the URL that
                // failed.
                url = u;
                URL urlConnect = new URL(url);
                con = (HttpURLConnection) urlConnect.openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(15000);
                con.setReadTimeout(15000);
                responseCode = con.getResponseCode();
                // getContentLength gives -1 when the length is unknown, and that -1 is added to
                // fileSize as it is; for example, lengths 100 and unknown sum to 99.
                int currentSize = con.getContentLength();
                if (responseCode == 200) {
                    // 服务器是否支持断点续传
                    String rangeUnits = con.getHeaderField("Accept-Ranges");
                    if ("bytes".equals(rangeUnits)) {
                        isSupportRange = true;
                    }
                    fileSize = fileSize + currentSize;
                    isUrlAvailable = true;
                    Logger.d("JConnectThread", "downloadUrl: " + url
                            + ", connect success, fileSize: " + fileSize + ", isSupportRange: " + isSupportRange);
                } else {
                    isUrlAvailable = false;
                    Logger.w("JConnectThread", "downloadUrl: " + url + ", connect failed: " + responseCode);
                    break;
                }
            }
            if (listener != null) {
                if (isUrlAvailable) {
                    listener.onSuccess(isSupportRange, fileSize);
                } else {
                    listener.onError("server error: " + responseCode);
                }
            }
            // Cleared only after the listener returns, so isRunning is still true inside onSuccess
            // or onError. On an exception it is cleared before onError is called.
            running = false;
        } catch (Throwable e) {
            Logger.w("JConnectThread", "connect url: " + url + ", exception: " + e.getMessage());
            running = false;
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Interrupts the thread running JRun.
     */
    public void cancel() {
        if (worker != null) {
            worker.interrupt();
        }
    }

    public interface ConnectListener {
        void onSuccess(boolean isSupportRange, int fileSize);

        void onError(String message);
    }
}
