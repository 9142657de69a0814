/*
 * Load callback for template native ads: subclasses must implement onLoaded to receive the list of
 * express ad views, while onError does nothing by default.
 */
package cn.jiguang.ads.nativ.callback;

import cn.jiguang.ads.base.callback.OnAdListener;
import cn.jiguang.ads.nativ.business.widget.JNativeExpressAdView;
import cn.jiguang.union.ads.base.api.JAdError;

import java.util.List;

public abstract class OnNativeExpressAdLoadListener implements OnAdListener {

    /**
     * 模板原生广告加载成功回调
     *
     * @param adList 原生模板view集合
     */
    public abstract void onLoaded(List<JNativeExpressAdView> adList);

    @Override
    public void onError(JAdError error) {
    }
}
