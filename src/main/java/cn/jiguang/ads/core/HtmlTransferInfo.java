/*
 * Describes an ad click that opens a web page. checkBeforeTransfer rejects an empty url (1803) or
 * a non-HTTP url (1805). transfer then opens the url in JAdActivity or the system browser
 * according to browserType, returning 1215 if starting the activity throws.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.jiguang.ads.base.component.JAdActivity;
import cn.jiguang.ads.base.log.Logger;

public class HtmlTransferInfo extends BaseEntry {
  private static final String TAG = "TransferInfoHTML5";

  public String url; // 点击 URL
  public int browserType; // 0 应用内部浏览器 1 系统浏览器

  public HtmlTransferInfo setUrl(String url) {
    this.url = url;
    return this;
  }

  public HtmlTransferInfo setBrowserType(int browserType) {
    this.browserType = browserType;
    return this;
  }

  @Override
  public int checkBeforeTransfer(Context context) {
    if (TextUtils.isEmpty(url)) {
      Logger.ww(TAG, "can't transfer, because url is empty");
      return 1803;
    }

    if (!SystemUtil.isHttpUrl(url)) {
      Logger.ww(TAG, "can't transfer, because url is not http url");
      return 1805;
    }
    return 0;
  }

  public int transfer(Context context) {
    try {
      final int browserType = this.browserType;
      Intent intent = new Intent();
      // NEW_TASK lets startActivity work when context is not an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      switch (browserType) {
        case 0:
          intent.setClass(context, JAdActivity.class);
          // SINGLE_TOP reuses a JAdActivity already on top instead of stacking another.
          intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          intent.putExtra("url", url);
          break;
        case 1:
          intent.setAction(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(url));
          break;
        // Any other browserType leaves the intent with no class, action or url; only the flags and
        // type are set.
        default:
          break;
      }

      // Added on both routes.
      intent.putExtra("type", 1);
      context.startActivity(intent);
      return 0;
    } catch (Throwable t) {
      Logger.d(TAG, "transfer failed " + t.getMessage());
    }
    return 1215;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("\n{\n");
    sb.append("  type=").append(type).append(",\n");
    sb.append("  url=").append(url).append(",\n");
    sb.append("  browserType=").append(browserType).append("\n");
    sb.append('}');
    return sb.toString();
  }
}
