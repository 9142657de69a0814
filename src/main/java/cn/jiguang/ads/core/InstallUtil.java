/*
 * Decides whether the SDK can install a downloaded APK. canInstallApk refuses when JAdGlobal.IG is
 * set and allows it below API 24. Otherwise it needs the REQUEST_INSTALL_PACKAGES permission and a
 * FileProvider that grants URI permissions. findProvider caches a hit in fileProviderInfo or
 * userProviderInfo, and later calls return that hit directly.
 */
package cn.jiguang.ads.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class InstallUtil {
  private static final String TAG = "InstallUtil";

  // 用户提供的 FileProvider 信息
  public static ProviderInfo userProviderInfo;
  /**
   * Provider found under the SDK's own authorities, checked before userProviderInfo. A miss leaves
   * both null, so the next call searches again.
   */
  public static ProviderInfo fileProviderInfo;

  public static boolean canInstallApk(Context context) {
    if (JAdGlobal.IG) {
      Logger.dd(TAG, "ig not support apk install");
      return false;
    }
    // Below API 24, neither the permission nor a provider is checked.
    if (Build.VERSION.SDK_INT < 24) {
      return true;
    }
    boolean hasPermission = SystemUtil.hasPermission(context, Manifest.permission.REQUEST_INSTALL_PACKAGES, false);
    if (!hasPermission) {
      Logger.w(TAG, "sdk not support apk install, because not has REQUEST_INSTALL_PACKAGES permission");
      return false;
    }
    boolean hasProvider = hasFileProviderPermission(context);
    if (!hasProvider) {
      return false;
    }
    return true;
  }

  /**
   * 查找 FileProvider，结果缓存在静态字段中
   *
   * @param context Context
   */
  public static ProviderInfo findProvider(Context context) {
    // Search order: the cache, then resolveContentProvider for each authority, then the manifest's
    // providers in this process with either authority, then any provider class extending a support
    // or AndroidX FileProvider.
    try {
      if (fileProviderInfo != null) {
        return fileProviderInfo;
      }
      if (userProviderInfo != null) {
        return userProviderInfo;
      }
      final PackageManager packageManager = context.getPackageManager();
      final String packageName = context.getPackageName();

      // For a package a.b, the authorities tried are a.b.JAdFileProvider and a.b.file.provider.
      String fileAuthority = packageName + ".JAdFileProvider";
      String jpushAuthority = packageName + ".file.provider";
      fileProviderInfo = packageManager.resolveContentProvider(fileAuthority, 0);
      Logger.d(TAG, "find provider by jad authority, providerInfo=" + fileProviderInfo);
      if (fileProviderInfo == null) {
        fileProviderInfo = packageManager.resolveContentProvider(jpushAuthority, 0);
        Logger.d(TAG, "find provider by jpush authority, providerInfo=" + fileProviderInfo);
      }
      if (fileProviderInfo != null) {
        return fileProviderInfo;
      }

      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
        PackageManager.GET_PROVIDERS);
      if (packageInfo.providers == null || packageInfo.providers.length == 0) {
        Logger.w(TAG, "getProviderInfo no provider find from manifest.xml");
        return null;
      }
      for (ProviderInfo p : packageInfo.providers) {
        // Only providers whose processName equals the package name, meaning the app's main
        // process, are matched.
        if (p.processName.equals(packageName)) {
          if (fileAuthority.equals(p.authority)) {
            Logger.d(TAG, "find provider by queryContentProviders" + ", className: " + p.name + ", className: "
              + p.getClass().getCanonicalName());
            fileProviderInfo = p;
            break;
          } else if (jpushAuthority.equals(p.authority)) {
            Logger.d(TAG, "find provider by jpush queryContentProviders" + ", className: " + p.name + ", className: "
              + p.getClass().getCanonicalName());
            fileProviderInfo = p;
            break;
          }
        }
      }

      if (fileProviderInfo == null) {
        Logger.d(TAG, "not file sdk config provider, start to find user provider");
        // 查询用户的 provider
        for (ProviderInfo p : packageInfo.providers) {
          if (userProviderInfo != null) {
            break;
          }

          for (Class fileProvider : getFileProviderClasses()) {
            ClassLoader loader = fileProvider.getClassLoader();

            // Passing false loads the class without running static initializers. A provider class
            // that can't be loaded throws, which ends the whole search in the catch.
            Class<?> userProvider = Class.forName(p.name, false, loader);
            // Accepts the FileProvider class itself or any subclass.
            if (fileProvider.isAssignableFrom(userProvider)) {
              Logger.d(TAG, "find provider for user FileProvider" + ", className: " + p.name);
              userProviderInfo = p;
              return userProviderInfo;
            }
          }
        }
      }

    } catch (Throwable t) {
      Logger.w(TAG, "find provider failed, " + t.getMessage());
    }
    // Reached on a miss or an exception; this may be null.
    return fileProviderInfo;
  }

  /**
   * 是否存在可授予 URI 权限的 FileProvider
   *
   * @param context Context
   */
  public static boolean hasFileProviderPermission(Context context) {
    // From API 24, true only when a provider is found and its grantUriPermissions is set; false if
    // the lookup throws.
    try {
      if (Build.VERSION.SDK_INT < 24) {
        Logger.d(TAG, "current android version low N, not check FileProvider");
        return true;
      }
      ProviderInfo providerInfo = findProvider(context);
      if (providerInfo == null) {
        return false;
      }
      if (!providerInfo.grantUriPermissions) {
        return false;
      }
      Logger.d(TAG, "find authority: " + providerInfo.authority + " and uri permission is ok");
      return true;
    } catch (Throwable t) {
      Logger.w(TAG, "check has file provider failed:" + t.getMessage());
    }
    return false;
  }

  /** 用户集成的 FileProvider 类，优先级低于 JAdFileProvider，按列表顺序排序
   * android.support.v4.content.FileProvider -> "0"
   * androidx.core.content.FileProvider -> "1"
   * */
  public static List<Class<?>> getFileProviderClasses() {
    // Each class is added only if it loads; with neither library present the list is empty and the
    // user-provider search finds nothing.
    List<Class<?>> classList = new ArrayList<>();
    try {
      classList.add(Class.forName("android.support.v4.content.FileProvider"));
    } catch (Throwable ignored) {
    }
    try {
      classList.add(Class.forName("androidx.core.content.FileProvider"));
    } catch (Throwable ignored) {
    }

    return classList;
  }
}
