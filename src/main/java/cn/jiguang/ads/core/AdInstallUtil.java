package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

import java.io.File;

/**
 * @desc 安装工具
 */
public class AdInstallUtil {

    /**
     * Returns 0 when the installer activity was started and a nonzero code otherwise, and returns
     * 1450 at once when IG is set.
     */
    public static int installApk(Context context, String path) {
        if (JAdGlobal.IG) {
            Logger.d("JAIUtil", "google play not allowed");
            return 1450;
        }
        // API 29 and up always takes the content URI path, and API 24 to 28 takes it only when the
        // app targets 24 or higher. For example, a device on API 26 with targetSdkVersion 23 falls
        // to the legacy file URI path.
        if (Build.VERSION.SDK_INT >= 29 || (Build.VERSION.SDK_INT >= 24 && context.getApplicationInfo().targetSdkVersion >= 24)) {
            return startInstallN(context, path);
        } else {
            return startInstallLegacy(context, path);
        }
    }

    /**
     * Reports 1275 on success or 1274 on failure via AdReporter, even when context is null or url
     * is empty. On success it also sends the remote process a bundle with what 9002, the ad info
     * as JSON and the package name, so baseInfo must be non-null there.
     */
    public static boolean installByBrowser(Context context, String url, String pkgName, AdInfo baseInfo) {
        if (JAdGlobal.IG) {
            return false;
        }
        boolean success = false;
        if (context != null && !TextUtils.isEmpty(url)) {
            try {
                String browserPackageName = "com.android.browser";
                // A missing stock browser is turned into a throw so that control moves to the
                // generic intent in the catch block, which has no fixed component and lets the
                // system pick a handler.
                if (!SystemUtil.isPackageInstalled(context, browserPackageName)) {
                    Logger.dd("JAIUtil", "install apk not found " + browserPackageName + ",user will choose other browser");
                    throw new Throwable("not found " + browserPackageName + ",user will choose other browser");
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName(browserPackageName, "com.android.browser.BrowserActivity");
                intent.putExtra("infoProvider", "JPush");
                context.startActivity(intent);
                success = true;
            } catch (Throwable t) {
                try {
                    Intent intent = SystemUtil.parseUri(url, 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("infoProvider", "JPush");
                    context.startActivity(intent);
                    success = true;
                } catch (Throwable err) {
                    Logger.w("JAIUtil", "[installByWeb] start install apk fail by web error:" + err.getMessage());
                }
            }
        }
        int reportCode = success ? 1275 : 1274;
        ReportEvent reportEvent = new ReportEvent().setAdInfo(baseInfo).setEventCode(reportCode);
        AdReporter.reportMsg(context, reportEvent);

        if (success) {
            Bundle bundle = new Bundle();
            bundle.putInt("what", 9002);
            bundle.putString("base_info", baseInfo.toJson());
            bundle.putString("package_name", pkgName);
            AdInitializer.getInstance().sendToRemoteProcess(context, bundle);
        }
        return success;
    }

    /**
     * Returns 0 once the install intent is started, 1457 if no URI could be made, and 1459 on any
     * exception.
     */
    public static int startInstallLegacy(Context context, String path) {
        try {
            File file = new File(path);
            // Mode 644 makes the file readable by users other than the owner, because the
            // installer reads it through a file path. The chmod process is started but not waited
            // on.
            String[] command = {"chmod", "644", file.toString()};
            new ProcessBuilder(command).start();
            Uri apkUri = Uri.fromFile(file);
            if (apkUri == null) {
                Logger.w("JAIUtil", "startInstall fromFile uri is null");
                return 1457;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return 0;
        } catch (Throwable e) {
            Logger.w("JAIUtil", "[startInstall] error, " + e.getMessage());
            return 1459;
        }
    }

    /**
     * Returns 0 when started, 1452 when FileUriHelper gives no URI, 1486 when no activity resolves
     * the intent, and 1455 on any exception.
     */
    public static int startInstallN(Context context, String path) {
        try {
            Uri apkUri = FileUriHelper.getFileUri(context, new File(path));
            if (apkUri == null) {
                Logger.w("JAIUtil", "startInstallN apkUri is null");
                return 1452;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The installer runs in another app, so it needs this grant to read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Checking resolution first avoids the exception that startActivity raises when
            // nothing handles the intent, and it yields the distinct code 1486.
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
            boolean resolved = resolveInfo != null;
            if (resolved) {
                context.startActivity(intent);
                Logger.d("JAIUtil", "startInstallN success");
                return 0;
            } else {
                Logger.e("JAIUtil", "startInstallN failed");
                return 1486;
            }
        } catch (Throwable e) {
            Logger.w("JAIUtil", "[startInstallN] FileProvider start install failed, error: " + e.getMessage());
            return 1455;
        }
    }

    /**
     * 检测安装权限，权限不满足改走浏览器下载
     *
     * @param context
     * @param downloadEntry
     * @return <1001 系统安装 / 1002 浏览器安装, 是否成功>
     */

    public static Pair<Integer, Boolean> checkInstallType(Context context, boolean checkInstallPermission, boolean canChangeDownloadWay, DownloadEntry downloadEntry) {
        // In the result, 1001 means system install and 1002 means browser install. If
        // checkInstallPermission is false, the result is (1002, browser result). On API 24 or
        // later with a missing requirement, it is (1002, browser result) if canChangeDownloadWay
        // is true and (1002, false) otherwise. If all requirements are met or the API is below 24,
        // it is (1001, true). A null downloadEntry or any other throw ends in (1001, false).
        try {
            if (JAdGlobal.IG) {
                Logger.d("JAIUtil", "google play not allowed");
                return new Pair<>(1001, false);
            }
            String orgUrl = downloadEntry.downloadUrl;
            String packageName = downloadEntry.appPkgName;
            if (!checkInstallPermission) {
                Logger.d("JAIUtil", "use browser install, not to download apk, url: " + orgUrl);
                boolean result = installByBrowser(context, orgUrl, packageName, downloadEntry.getBaseInfo());
                return new Pair<>(1002, result);
            }
            if (Build.VERSION.SDK_INT >= 24) {
                boolean checkPermission = checkInstallPermissions(context, downloadEntry);
                //没有fileProvider或安装权限时，按需改走浏览器安装
                if (!checkPermission) {
                    boolean result = false;
                    if (canChangeDownloadWay) {
                        result = installByBrowser(context, orgUrl, packageName, downloadEntry.getBaseInfo());
                    }
                    return new Pair<>(1002, result);
                } else {
                    return new Pair<>(1001, true);
                }

            }
            return new Pair<>(1001, true);
        } catch (Throwable e) {
            Logger.w("JAIUtil", "[checkUseSysInstallType] failed, " + e.getMessage());

        }
        return new Pair<>(1001, false);
    }

    /**
     * Checks the FileProvider setup first, then the declared REQUEST_INSTALL_PACKAGES permission.
     * The first missing one is reported as 1451 or 1281, tagged with the current page, and ends
     * the check, so at most one event is sent per call. Returns false without reporting when IG is
     * set.
     */
    public static boolean checkInstallPermissions(Context context, DownloadEntry downloadEntry) {
        if (JAdGlobal.IG) {
            return false;
        }
        boolean hasFileProvider = InstallUtil.hasFileProviderPermission(context);
        if (!hasFileProvider) {
            Logger.ww("JAIUtil", "AndroidManifest.xml missing required FileProvider or meta-data is wrong");
            AdReporter.reportMsg(context, new ReportEvent().
                    setAdInfo(downloadEntry.getBaseInfo()).setTag(JAdGlobal.getCurrentPage()).setEventCode(1451));
            return false;
        }
        boolean hasInstallPermission = SystemUtil.hasDefinedPermission(context, "android.permission.REQUEST_INSTALL_PACKAGES");
        if (!hasInstallPermission) {
            Logger.ww("JAIUtil", "AndroidManifest.xml missing install required installs permission");
            AdReporter.reportMsg(context, new
                    ReportEvent().setAdInfo(downloadEntry.getBaseInfo()).setTag(JAdGlobal.getCurrentPage()).setEventCode(1281));

            return false;
        }
        return true;
    }
}
