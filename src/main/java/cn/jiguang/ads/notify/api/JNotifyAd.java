package cn.jiguang.ads.notify.api;

import cn.jiguang.ads.notify.callback.OnNotifyAdEventListener;
import cn.jiguang.union.ads.base.api.JAd;
import cn.jiguang.union.ads.base.api.JAdImage;

import java.util.List;

/**
 * Notify ad data. On top of the JAd getters it adds render and an event listener setter.
 */
public interface JNotifyAd extends JAd {

    /**
     * Get ad title
     *
     * @return string
     */
    @Override
    String getTitle();

    /**
     * Get ad content
     *
     * @return string
     */
    @Override
    String getContent();

    /**
     * Get image list
     *
     * @return List<JAdImage>
     */
    @Override
    List<JAdImage> getImageList();

    /**
     * Render ad layout
     */
    void render();

    /**
     * Set OnNotifyAdEventListener
     *
     * @param listener OnNotifyAdEventListener
     */
    void setOnNotifyAdEventListener(OnNotifyAdEventListener listener);
}
