/*
 * Stand-in for the push core's ("JCore") HTTP helper: a POST over HttpURLConnection.
 */
package cn.jiguang.net;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpUtils {

    public static HttpResponse httpPost(Context context, HttpRequest request) {
        try {
            return post(request, request.url);
        } catch (Exception e) {
            if (request.needRetryIfHttpsFailed && request.url.startsWith("https://")) {
                try {
                    return post(request, "http://" + request.url.substring("https://".length()));
                } catch (Exception retry) {
                    return new HttpResponse(-1, retry.toString());
                }
            }
            return new HttpResponse(-1, e.toString());
        }
    }

    private static HttpResponse post(HttpRequest request, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection instanceof HttpsURLConnection && request.sslTrustManager != null) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{request.sslTrustManager}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(request.connectTimeout);
            connection.setReadTimeout(request.readTimeout);
            connection.setDoOutput(request.doOutput);
            connection.setDoInput(request.doInput);
            connection.setUseCaches(request.useCaches);
            for (Map.Entry<String, String> property : request.properties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            if (request.doOutput && request.body != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            int code = connection.getResponseCode();
            if (!request.haveRspData) {
                return new HttpResponse(code, "");
            }
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = in == null ? new byte[0] : in.readAllBytes();
            if (request.rspDatazip && data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
                data = new GZIPInputStream(new java.io.ByteArrayInputStream(data)).readAllBytes();
            }
            return new HttpResponse(code, new String(data, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
