/*
 * Load callback for native ads: subclasses must implement onLoaded to receive the loaded ad list,
 * while onError does nothing by default.
 */
package cn.jiguang.ads.nativ.callback;

import cn.jiguang.ads.base.callback.OnAdListener;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.union.ads.base.api.JAdError;

import java.util.List;

public abstract class OnNativeAdLoadListener implements OnAdListener {

    /**
     * 原生广告加载成功回调
     *
     * @param dataList 原生广告数据集合
     */
    public abstract void onLoaded(List<JNativeAd> dataList);

    @Override
    public void onError(JAdError error) {
    }
}
