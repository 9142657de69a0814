/*
 * Callback for loading a notification ad. Subclasses must implement onLoaded to receive the ad,
 * while onError ignores failures unless overridden.
 */
package cn.jiguang.ads.notify.callback;

import cn.jiguang.ads.base.callback.OnAdListener;
import cn.jiguang.ads.notify.api.JNotifyAd;
import cn.jiguang.union.ads.base.api.JAdError;

public abstract class OnNotifyAdLoadListener implements OnAdListener {

    @Override
    public void onError(JAdError error) {

    }

    /**
     * Ad load success
     */
    public abstract void onLoaded(JNotifyAd jNotifyAd);

}
