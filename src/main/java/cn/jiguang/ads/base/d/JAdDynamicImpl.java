/*
 * Declares the SDK version name, version code and log suffix that an implementation reports.
 */
package cn.jiguang.ads.base.d;

public interface JAdDynamicImpl {

    public String getSDKVersionName();

    public int getSDKVersionCode();

    public String getLogSuffix();
}
