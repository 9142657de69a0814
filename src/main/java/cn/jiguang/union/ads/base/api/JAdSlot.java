package cn.jiguang.union.ads.base.api;

/**
 * Styles up to STYLE_FLOAT look like bit flags, but 0x05 and 0x06 are plain values, and 0x05
 * equals BANNER|FLOAT. Compare styles for equality rather than with bitmasks.
 */
public interface JAdSlot {

    /**
     * Ad style, banner
     */
    int STYLE_BANNER = 0x01;

    /**
     * Ad style, modal
     */
    int STYLE_MODAL = 0x02;

    /**
     * Ad style, page floating
     */
    int STYLE_FLOAT = 0x04;

    /**
     * Ad style, native ad float
     */
    int STYLE_NATIVE_FLOAT = 0x05;

    /**
     * Ad style, native ad feed
     */
    int STYLE_FEED = 0x06;

    /**
     * Get loader
     * @return loader
     */
    int getLoader();

    /**
     * Get renderer
     * @return renderer
     */
    int getRender();

    /**
     * Get sequence
     * @return sequence
     */
    String getSequence();

    /**
     * Get ad position
     * @return ad position
     */
    String getAdPosition();

    /**
     * Get ad style, banner/float/...
     * @return ad style
     */
    int getAdStyle();

    /**
     * Get ad count
     * @return ad count
     */
    int getAdCount();

    /**
     * Get timeout
     * @return timeout
     */
    int getTimeout();

}
