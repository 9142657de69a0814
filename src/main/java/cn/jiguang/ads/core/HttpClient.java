/*
 * Performs HTTP and URL reads in two styles. The instance request sends any method with headers
 * and an optional body. It returns the status code with a UTF-8 body, including error bodies. The
 * static request and downloadBytes retry fetch, which accepts only an HTTP 200 or a non-HTTP
 * connection such as a file URL, and drops results above a byte cap. Exceptions are logged and
 * turned into null.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.util.Pair;

import cn.jiguang.ads.base.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * HTTP 请求
 */
public class HttpClient {

    public static final String TAG = "HttpClient";

    /**
     * 返回 (状态码, 响应体)，失败返回 null；gzip 响应会被解压
     */
    public Pair<Integer, String> request(Context context, String method, String url, Map<String, String> headers, byte[] body) {
        // The connection is declared outside the try so that finally can disconnect it on both
        // success and failure.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A null body sends nothing. setDoOutput must come before getOutputStream.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above, the error stream is read, so the caller gets the
            // server's error body with its code. A null error stream gives an empty body, so a
            // bare 404 returns (404, "").
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = in == null ? new byte[0] : IoUtils.readStream(in);
            // The whole body is read before decompression. If the header says gzip but the bytes
            // are not gzip, GZIPInputStream throws and the result is null.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                data = IoUtils.readStream(new GZIPInputStream(new ByteArrayInputStream(data)));
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new Pair<>(code, new String(data, StandardCharsets.UTF_8));
        } catch (Throwable e) {
            Logger.w(TAG, "request " + url + " failed " + e.getMessage());
            // Null means an exception, such as a timeout or a bad URL. Statuses like 500 still
            // return a Pair.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * GET，返回响应体；重试 retries 次仍失败返回 null
     */
    public static String request(String url, int retries, long timeoutMs) {
        // Retries run back to back with no delay, and retries of 0 or less return null without
        // trying. Integer.MAX_VALUE turns off the size cap.
        for (int i = 0; i < retries; i++) {
            byte[] data = fetch(url, (int) timeoutMs, Integer.MAX_VALUE);
            if (data != null) {
                return new String(data, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * 下载 http 或 file 地址的内容；超过 maxBytes 或失败返回 null
     */
    public static byte[] downloadBytes(String url, int retries, int maxBytes) {
        for (int i = 0; i < retries; i++) {
            // Downloads use a fixed 15-second connect and read timeout, whatever retries is.
            byte[] data = fetch(url, 15000, maxBytes);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    public static byte[] fetch(String url, int timeoutMs, int maxBytes) {
        InputStream in = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Only exactly 200 passes, so 204 or 206 count as failures. Non-HTTP connections skip
            // this check.
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != 200) {
                Logger.w(TAG, "fetch " + url + " failed, code: " + ((HttpURLConnection) connection).getResponseCode());
                return null;
            }
            in = connection.getInputStream();
            byte[] data = IoUtils.readStream(in);
            // The cap is applied after the whole stream is in memory. With maxBytes 1000, a
            // 1000-byte result is kept and a 1001-byte result gives null.
            return data.length > maxBytes ? null : data;
        } catch (Throwable e) {
            Logger.w(TAG, "fetch " + url + " failed " + e.getMessage());
            return null;
        } finally {
            // in is still null if the failure came before getInputStream; closeQuietly accepts
            // null.
            IoUtils.closeQuietly(in);
        }
    }
}
