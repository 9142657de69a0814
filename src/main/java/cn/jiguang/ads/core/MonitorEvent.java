/*
 * Mutable holder for one ad monitoring event: the link type and link, transfer type, exposure and
 * play durations, and touch-down and touch-up coordinates. Each setter returns this so calls can
 * be chained, and toString prints every field on its own line for logging.
 */
package cn.jiguang.ads.core;

/**
 * 事件信息
 *
 */
public class MonitorEvent {


    /**
     * A default of -1 keeps an unset value apart from a real 0 coordinate; the durations and
     * linkType default to 0.
     */
    public int transferType = -1;
    public long exposureDuration;
    /**
     * Has no accessor pair here, so it is set and read only through the public field; toString
     * includes it.
     */
    public long playDuration;
    public int touchDownX = -1;
    public int touchDownY = -1;
    public int touchUpX = -1;
    public int touchUpY = -1;

    public int linkType;
    public String monitorLink;

    public int getLinkType() {
        return linkType;
    }

    /**
     * Setters return this, so calls chain as new
     * MonitorEvent().setLinkType(t).setMonitorLink(link).
     */
    public MonitorEvent setLinkType(int linkType) {
        this.linkType = linkType;
        return this;
    }

    public String getMonitorLink() {
        return monitorLink;
    }

    public MonitorEvent setMonitorLink(String monitorLink) {
        this.monitorLink = monitorLink;
        return this;
    }

    public int getTransferType() {
        return transferType;
    }

    public MonitorEvent setTransferType(int transferType) {
        this.transferType = transferType;
        return this;
    }

    public long getExposureDuration() {
        return exposureDuration;
    }

    public MonitorEvent setExposureDuration(long exposureDuration) {
        this.exposureDuration = exposureDuration;
        return this;
    }

    public int getTouchDownX() {
        return touchDownX;
    }

    public MonitorEvent setTouchDownX(int touchDownX) {
        this.touchDownX = touchDownX;
        return this;
    }

    public int getTouchUpX() {
        return touchUpX;
    }

    public MonitorEvent setTouchUpX(int touchUpX) {
        this.touchUpX = touchUpX;
        return this;
    }

    public int getTouchDownY() {
        return touchDownY;
    }

    public MonitorEvent setTouchDownY(int touchDownY) {
        this.touchDownY = touchDownY;
        return this;
    }

    public int getTouchUpY() {
        return touchUpY;
    }

    public MonitorEvent setTouchUpY(int touchUpY) {
        this.touchUpY = touchUpY;
        return this;
    }


    @Override
    public String toString() {
        // Starts with a newline and puts each field on its own line so the event reads as one
        // block in the log.
        return "\n JAdMonitorEvent{\n" +
                " linkType=" + linkType +
                ", \n monitorLink=" + monitorLink +
                ", \n transferType=" + transferType +
                ", \n exposureDuration=" + exposureDuration +
                ", \n playDuration=" + playDuration +
                ", \n touchDownX=" + touchDownX +
                ", \n touchDownY=" + touchDownY +
                ", \n touchUpX=" + touchUpX +
                ", \n touchUpY=" + touchUpY +
                '}';
    }
}
