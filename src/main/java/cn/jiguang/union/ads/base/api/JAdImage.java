/*
 * Holds the address of one ad image, read and set through its accessors.
 */
package cn.jiguang.union.ads.base.api;

public class JAdImage {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
