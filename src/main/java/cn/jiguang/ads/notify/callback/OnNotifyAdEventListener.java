/*
 * Callback for notification ad events. Subclasses must handle exposure, while error and click do
 * nothing unless overridden.
 */
package cn.jiguang.ads.notify.callback;

import cn.jiguang.ads.base.callback.OnAdListener;
import cn.jiguang.union.ads.base.api.JAdError;

public abstract class OnNotifyAdEventListener implements OnAdListener {

    @Override
    public void onError(JAdError error) {

    }

    /**
     * Ad exposed
     */
    public abstract void onAdExposed();

    /**
     * Ad clicked
     */
    public void onAdClicked() {

    }

}
