package cn.jiguang.ads.base;

public final class BuildConfig {

    public static final boolean DEBUG = false;


    public static final String LIBRARY_PACKAGE_NAME = "cn.jiguang.ads.base";


    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 507;


    public static final String VERSION_NAME = "5.0.7";

    public static final String DIY_NAME = "";

    public static final boolean FEATRUES_APK_DOWNLOAD = true;

    public static final boolean FEATRUES_DYNAMIC = true;

    public static final boolean FEATRUES_NOTIFY = true;

    public static final boolean SUPPORT_DY = true;

    public static final String UNION_SDK_DYNAMIC_NAME = "jad-android-dynamic";

    public static final int UNION_SDK_VERSION_CODE = 507;

    public static final String UNION_SDK_VERSION_NAME = "5.0.7";

}
