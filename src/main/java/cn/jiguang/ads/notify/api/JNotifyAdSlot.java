/*
 * Holds the parameters of one notify-ad request. Builder starts from fixed defaults (loader
 * LOADER_SDK, render RENDER_SDK, empty position, style 7, count 1, timeout 10), and build copies
 * them into a new slot together with a fresh random UUID string as its sequence. The fields stay
 * public, so a slot can still be changed after build, and each getter returns its field directly.
 */
package cn.jiguang.ads.notify.api;

import cn.jiguang.union.ads.base.api.JAdSlot;

import java.util.UUID;

/**
 * Notify Ad 广告请求参数构建对象、访问接口定义类
 * <p>
 * How to use ?
 * <p>
 * JNotifyAdSlot.Builder builder = new JNotifyAdSlot.Builder();
 * builder.setTimeout(10);
 * <p>
 * JNotifyAdSlot notifySlot = builder.build();
 */

public class JNotifyAdSlot implements JAdSlot {

    /**
     * Both constants are 0, so the loader and render defaults hold the same value.
     */
    public static final int LOADER_SDK = 0;
    public static final int RENDER_SDK = 0;

    /**
     * Ad loader sdk
     */
    public int loader;

    /**
     * Ad render sdk
     */
    public int render;

    /**
     * An unique id of loading info
     */
    public String sequence;

    /**
     * Ad position
     */
    public String adPosition;

    /**
     * Ad style
     */
    public int adStyle;

    /**
     * Ad count
     */
    public int adCount;

    /**
     * Limit time of a request
     */
    public int timeout;


    @Override
    public int getLoader() {
        return loader;
    }

    @Override
    public int getRender() {
        return render;
    }

    @Override
    public String getSequence() {
        return sequence;
    }


    @Override
    public String getAdPosition() {
        return adPosition;
    }

    @Override
    public int getAdStyle() {
        return adStyle;
    }


    @Override
    public int getAdCount() {
        return adCount;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    /**
     * Only loader, render and timeout have setters; adPosition, adStyle and adCount keep their
     * defaults unless the public fields are set directly.
     */
    public static class Builder {
        public int loader;
        public int render;
        public String adPosition;
        public int adStyle;
        public int adCount;
        public int timeout;

        public Builder() {
            loader = LOADER_SDK;
            render = RENDER_SDK;
            adPosition = "";
            adStyle = 7;
            adCount = 1;
            timeout = 10;
        }

        public Builder setLoader(int type) {
            loader = type;
            return this;
        }

        public Builder setRender(int type) {
            render = type;
            return this;
        }

        /**
         * No range check: a timeout of 0 or below is stored as given.
         */
        public Builder setTimeout(int timeout) {

            this.timeout = timeout;
            return this;
        }

        public JNotifyAdSlot build() {
            JNotifyAdSlot notifySlot = new JNotifyAdSlot();
            notifySlot.loader = this.loader;
            notifySlot.render = this.render;
            // A new UUID is drawn on each call, so two slots built from one builder differ only in
            // sequence.
            notifySlot.sequence = UUID.randomUUID().toString().toLowerCase();
            notifySlot.adPosition = this.adPosition;
            notifySlot.adStyle = this.adStyle;
            notifySlot.adCount = this.adCount;
            notifySlot.timeout = this.timeout;

            return notifySlot;
        }
    }

    @Override
    public String toString() {
        // The output starts with a newline and puts each field, sequence included, on its own
        // line.
        return "\n{\n"
                + "  loader=" + loader + ",\n"
                + "  render=" + render + ",\n"
                + "  sequence=" + sequence + ",\n"
                + "  adPosition=" + adPosition + ",\n"
                + "  adStyle=" + adStyle + ",\n"
                + "  adCount=" + adCount + ",\n"
                + "  timeout=" + timeout + "\n"
                + "}";
    }
}
