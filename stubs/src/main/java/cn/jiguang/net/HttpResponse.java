/*
 * Stand-in for the push core's ("JCore") HTTP helper: what HttpUtils.httpPost got back.
 */
package cn.jiguang.net;

public class HttpResponse {

    final int responseCode;
    final String responseBody;

    HttpResponse(int responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
