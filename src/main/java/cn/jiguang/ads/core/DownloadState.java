package cn.jiguang.ads.core;

import android.graphics.Bitmap;

/**
 * Holder for download progress and an icon; status starts at 0, and the other fields start at 0 or
 * null until set.
 */
public class DownloadState {

    public int status = 0;

    public int progress;

    public Object extra;

    public Bitmap icon;

    public int count;

    public DownloadState() {
    }

    public int getType() {
        return progress;
    }

    public void setType(int progress) {
        this.progress = progress;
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
        return count;
    }

    public void setResId(int count) {
        this.count = count;
    }

    public int getErrorCode() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
