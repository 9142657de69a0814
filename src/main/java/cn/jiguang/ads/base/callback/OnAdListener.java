/*
 * Callback contract for reporting a failed ad request through a JAdError.
 */
package cn.jiguang.ads.base.callback;

import cn.jiguang.union.ads.base.api.JAdError;

public interface OnAdListener {

    void onError(JAdError error);
}
