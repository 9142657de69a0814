package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.union.ads.base.api.JAd;

/**
 * Receives each ad interaction. actionType and the x, y, w, h values come from the caller.
 */
public interface AdActionListener {
    /**
     * 广告交互行为
     * @param context 上下文
     * @param actionType 交互行为
     * @param ad 广告
     */
    void onAdAction(Context context, int actionType, JAd ad, int x, int y, int w, int h);
}
