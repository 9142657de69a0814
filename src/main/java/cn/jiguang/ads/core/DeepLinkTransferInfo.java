/*
 * Describes a jump to another app through a deep link made of a URI and a target package.
 * checkBeforeTransfer checks that both are set and that SystemUtil.canOpenApp accepts them. It
 * returns 0 or an error code. transfer builds the intent, pins it to the package, makes sure an
 * activity resolves and then starts it. transfer does not repeat those checks: a null uri makes it
 * throw, and the throw is reported as 1215.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import cn.jiguang.ads.base.log.Logger;

/**
 * Transfer info that opens a target app through a deep link.
 */
public class DeepLinkTransferInfo extends BaseEntry {
    public String uri;
    public String packageName;

    public DeepLinkTransferInfo setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public DeepLinkTransferInfo setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    /**
     * An empty or null uri and an empty or null packageName both give 1801. A package that cannot
     * open the URI gives 1208, and 0 means the transfer may proceed.
     */
    @Override
    public int checkBeforeTransfer(Context context) {
        if (TextUtils.isEmpty(uri)) {
            Logger.ww("TransferInfoDeepLink", "can't transfer, because uri is empty");
            return 1801;
        }

        if (TextUtils.isEmpty(packageName)) {
            Logger.ww("TransferInfoDeepLink", "can't transfer, because packageName is empty");
            return 1801;
        }

        boolean isInstall = SystemUtil.canOpenApp(context, packageName, uri);
        if (!isInstall) {
            Logger.ww("TransferInfoDeepLink", "can't transfer, because package not install, packageName: " + packageName);
            return 1208;
        }
        return 0;
    }

    @Override
    public int transfer(Context context) {
        try {
            Intent intent;

            // URIs in intent syntax go through Intent.parseUri, which rebuilds the whole Intent
            // with its action, extras and so on. Any other string becomes a plain ACTION_VIEW on
            // the parsed Uri.
            if (uri.startsWith("#Intent") || uri.startsWith("intent:#Intent")) {
                intent = Intent.parseUri(uri, 0);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            }

            // Pinning the package keeps resolution from falling back to another app that handles
            // the same URI.
            intent.setPackage(packageName);
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            // Starting an activity from a non-Activity context without it throws. setFlags also
            // replaces any flags that parseUri brought in.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager packageManager = context.getPackageManager();

            // Checking resolution first turns "no matching activity" into the 1215 code instead of
            // an ActivityNotFoundException from startActivity.
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);

            if (resolveInfo == null) {
                Logger.w("TransferInfoDeepLink", "can't transfer, because resolveInfo is null");
                return 1215;
            }

            // The extra is added only when the host app's own package name equals this fixed
            // value.
            if ("com.example.partnerapp".equals(context.getPackageName())) {
                intent.putExtra("infoProvider", "JPush");
            }

            context.startActivity(intent);

        } catch (Throwable e) {
            Logger.w("TransferInfoDeepLink", "transfer failed " + e.getMessage());
            return 1215;
        }

        return 0;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // The multi-line layout is meant for log output and includes the inherited type field.
        stringBuilder.append("\n{")
                .append("\n  type=").append(type).append(",")
                .append("\n  uri=").append(uri).append(",")
                .append("\n  packageName=").append(packageName)
                .append("\n}");
        return stringBuilder.toString();
    }
}
