/*
 * Carries the parameters of one native-ad request: which side loads and renders it, a request
 * sequence, and the position, style, count, timeout, event name and view size. Builder holds the
 * defaults, and build copies its fields into a new slot with a freshly generated sequence. The
 * slot's fields are public and are not checked here. JNativeAdApi rejects a LOADER_DEV slot whose
 * position is empty.
 */
package cn.jiguang.ads.nativ.api;

import cn.jiguang.union.ads.base.api.JAdSize;
import cn.jiguang.union.ads.base.api.JAdSlot;

import java.util.UUID;

/*******
 * 原生广告位数据模型
 */
public class JNativeAdSlot implements JAdSlot {

    // 广告加载器类型
    public static final int LOADER_SDK = 0;
    /**
     * JNativeAdApi compares getLoader with this value to decide whether an ad position is
     * required.
     */
    public static final int LOADER_DEV = 1;

    // 广告渲染类型
    public static final int RENDER_SDK = 0;
    public static final int RENDER_DEV = 1;

    // 广告请求来源
    public int loader;
    // 广告渲染来源
    public int render;

    // 广告请求序列
    public String sequence;

    // 广告位ID
    public String adPosition;

    // 广告模板样式
    public int adStyle;

    // 广告数目
    public int adCount;
    /**
     * 广告位请求超时时间
     */
    public int timeout;

    // 广告事件点
    public String adEvent;

    // 广告渲染大小
    public JAdSize adSize;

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

    public String getAdEvent() {
        return adEvent;
    }

    public JAdSize getAdSize() {
        return adSize;
    }

    @Override
    public String toString() {
        // adSize is left out of this text.
        return "\n{\n" +
                "  loader=" + loader + ",\n" +
                "  render=" + render + ",\n" +
                "  sequence=" + sequence + ",\n" +
                "  adPosition=" + adPosition + ",\n" +
                "  adStyle=" + adStyle + ",\n" +
                "  adCount=" + adCount + ",\n" +
                "  timeout=" + timeout + "\n" +
                "  adEvent=" + adEvent + "\n" +
                "}";
    }

    // Builder模式传递广告位数据
    public static class Builder {
        /**
         * Defaults are LOADER_DEV and RENDER_DEV, so a slot built without setAdPosition is rejected
         * by JNativeAdApi load calls.
         */
        public int loader = LOADER_DEV;
        public int render = RENDER_DEV;
        public String adPosition = "";
        /**
         * Style 7, count 1 and timeout 10 reach the slot unchanged unless a setter overrides them.
         */
        public int adStyle = 7;
        public int adCount = 1;
        public int timeout = 10;
        public String adEvent = "";
        /**
         * Each builder has one JAdSize instance, and every slot built from it shares this
         * reference.
         */
        public JAdSize adSize = new JAdSize(JAdSize.FULL_WIDTH, JAdSize.AUTO_HEIGHT);

        public Builder setLoader(int loader) {
            this.loader = loader;
            return this;
        }

        public Builder setRender(int render) {
            this.render = render;
            return this;
        }

        /**
         * Null is stored as given; with LOADER_DEV it is rejected at load time just like an empty
         * string.
         */
        public Builder setAdPosition(String adPosition) {
            this.adPosition = adPosition;
            return this;
        }

        public Builder setAdStyle(int adStyle) {
            this.adStyle = adStyle;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public Builder setTimeout(int second) {
            this.timeout = second;
            return this;
        }

        public Builder setAdEvent(String event) {
            this.adEvent = event;
            return this;
        }

        public Builder setExpressViewAcceptedSize(JAdSize adSize) {
            this.adSize = adSize;
            return this;
        }

        /**
         * Each call creates a new slot, so one builder can produce several slots that differ only
         * in sequence. Changing the builder afterwards leaves built slots alone, except that they
         * share the adSize object.
         */
        public JNativeAdSlot build() {
            JNativeAdSlot adSlot = new JNativeAdSlot();
            adSlot.loader = loader;
            adSlot.render = render;
            // 随机生成广告序列
            adSlot.sequence = UUID.randomUUID().toString().toLowerCase();
            adSlot.adPosition = adPosition;
            adSlot.adStyle = adStyle;
            adSlot.adCount = adCount;
            adSlot.timeout = timeout;
            adSlot.adEvent = adEvent;
            adSlot.adSize = adSize;
            return adSlot;
        }
    }
}
