/*
 * Abstract interaction target that carries a template type and the AdInfo of its ad; subclasses
 * implement a pre-check and the transfer itself, and both return 0 on success.
 */
package cn.jiguang.ads.core;

import android.content.Context;

/**
 * 交互模板：1 deeplink，2 微信小程序，3 网页，4 下载
 */
public abstract class BaseEntry {

    public int type;
    public AdInfo target;

    public int getType() {
        return type;
    }

    public BaseEntry setType(int type) {
        this.type = type;
        return this;
    }

    public AdInfo getTarget() {
        return target;
    }

    public BaseEntry setTarget(AdInfo target) {
        this.target = target;
        return this;
    }

    /**
     * 跳转前检查，0 为可以跳转
     */
    public abstract int checkBeforeTransfer(Context context);

    /**
     * 跳转，0 为成功
     */
    public abstract int transfer(Context context);
}
