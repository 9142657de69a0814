/*
 * Holds one monitoring link and its numeric type. Both setters return this, so a link can be built
 * and filled in one chained expression.
 */
package cn.jiguang.ads.core;

/**
 * 监测链接：type 1 曝光，2 点击
 */
public class MonitorLink {

    public int type;
    public String link;

    public int getType() {
        return type;
    }

    public MonitorLink setType(int type) {
        this.type = type;
        return this;
    }

    public String getLink() {
        return link;
    }

    public MonitorLink setLink(String link) {
        this.link = link;
        return this;
    }
}
