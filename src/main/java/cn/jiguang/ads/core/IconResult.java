package cn.jiguang.ads.core;

import android.graphics.Bitmap;

/**
 * An icon that IconLoader built: its type says whether it is the bitmap, the drawable id or the Icon
 * in extra; status starts at 0, and the other fields start at 0 or null until set.
 */
public class IconResult {

    public int status = 0;

    public int type;

    public Object extra;

    public Bitmap icon;

    public int resId;

    public IconResult() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public Bitmap getBitmap() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getErrorCode() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
