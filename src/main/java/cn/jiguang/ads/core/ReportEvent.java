/*
 * Holds the data of one event passed to AdReporter.reportMsg. It is built by chaining setters that
 * each return this, as in new ReportEvent().setAdInfo(info).setEventCode(code). The fields are
 * public, so values that have a getter but no setter here, such as detail and pageIndex, can be
 * set by direct assignment.
 */
package cn.jiguang.ads.core;

import org.json.JSONObject;

public class ReportEvent {

    /**
     * 事件码
     */
    public int eventCode;

    /**
     * 页面名称
     */
    public String pageName;

    /**
     * 自定义标示
     */
    public String tag;

    /**
     * 结果码
     */
    public int resultCode;

    /**
     * 详情信息
     */
    public String detail;

    /**
     * 扩展字段
     */
    public JSONObject extras;

    /**
     * 异常信息
     */
    public Throwable throwable;

    /**
     * 广告请求数据
     */
    public AdInfo adInfo;

    /**
     * 按下位置
     */
    public int touchDownX = -1;

    /**
     * Touch coordinates start at -1 and keep that value unless a setter is called, so an event
     * with no recorded touch carries -1 rather than 0.
     */
    public int touchDownY = -1;

    /**
     * 抬起位置
     */
    public int touchUpX = -1;

    public int touchUpY = -1;

    public int pageIndex;

    /**
     * Starts at 0 for a new event, and setRetryCount replaces the value rather than adding to it.
     */
    public int retryCount = 0;

    public int getEventCode() {
        return eventCode;
    }

    /**
     * Returns this so that calls can chain, and the last call for a field wins.
     */
    public ReportEvent setEventCode(int eventCode) {
        this.eventCode = eventCode;
        return this;
    }

    public String getPageName() {
        return pageName;
    }

    public ReportEvent setPageName(String pageName) {
        this.pageName = pageName;
        return this;
    }

    public int getPageIndex() {return pageIndex;}

    public String getTag() {
        return tag;
    }

    public ReportEvent setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public int getResultCode() {
        return resultCode;
    }

    public ReportEvent setResultCode(int resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    public String getDetail() {
        return detail;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public ReportEvent setExtras(JSONObject extras) {
        this.extras = extras;
        return this;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public ReportEvent setThrowable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public ReportEvent setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
        return this;
    }

    public int getTouchDownX() {
        return touchDownX;
    }

    public ReportEvent setTouchDownX(int touchDownX) {
        this.touchDownX = touchDownX;
        return this;
    }

    public int getTouchDownY() {
        return touchDownY;
    }

    public ReportEvent setTouchDownY(int touchDownY) {
        this.touchDownY = touchDownY;
        return this;
    }

    public int getTouchUpX() {
        return touchUpX;
    }

    public ReportEvent setTouchUpX(int touchUpX) {
        this.touchUpX = touchUpX;
        return this;
    }

    public int getTouchUpY() {
        return touchUpY;
    }

    public ReportEvent setTouchUpY(int touchUpY) {
        this.touchUpY = touchUpY;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public ReportEvent setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }
}
