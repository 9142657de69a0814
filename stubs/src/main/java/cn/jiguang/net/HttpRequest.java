/*
 * Stand-in for the push core's ("JCore") HTTP helper: a request as HttpUtils.httpPost sends it.
 */
package cn.jiguang.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {

    final String url;
    int connectTimeout;
    int readTimeout;
    boolean doOutput;
    boolean doInput = true;
    boolean useCaches;
    byte[] body;
    final Map<String, String> properties = new LinkedHashMap<>();
    boolean needRetryIfHttpsFailed;
    SSLTrustManager sslTrustManager;
    boolean haveRspData = true;
    boolean rspDatazip;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setDoOutPut(boolean doOutput) {
        this.doOutput = doOutput;
    }

    public void setDoInPut(boolean doInput) {
        this.doInput = doInput;
    }

    public void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setRequestProperty(String key, String value) {
        properties.put(key, value);
    }

    public void setNeedRetryIfHttpsFailed(boolean needRetryIfHttpsFailed) {
        this.needRetryIfHttpsFailed = needRetryIfHttpsFailed;
    }

    public void setSslTrustManager(SSLTrustManager sslTrustManager) {
        this.sslTrustManager = sslTrustManager;
    }

    public void setHaveRspData(boolean haveRspData) {
        this.haveRspData = haveRspData;
    }

    public void setRspDatazip(boolean rspDatazip) {
        this.rspDatazip = rspDatazip;
    }
}
