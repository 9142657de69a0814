/*
 * Carries out the click-through of a native ad. transfer marks the ad info state as 3 and runs the
 * template's pre-check through prepareTransfer. It then calls the template's own transfer and
 * posts the result through JMessenger as 3301 or -3301, with an event code under "code".
 * onTransferSuccess and onTransferFailed each report such a bundle's code as an event for the ad.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.JNativeAdObserver;

public class NativeAdTransfer {
    /**
     * volatile lets the double-checked creation publish a fully built instance to other threads.
     */
    public volatile static NativeAdTransfer instance;

    public static NativeAdTransfer getInstance() {
        if (instance == null) {
            synchronized (NativeAdTransfer.class) {
                if (instance == null) {
                    instance = new NativeAdTransfer();
                }
            }
        }
        return instance;
    }

    /**
     * Casts the template by its type (1 to 4) and returns its pre-check result; transfer treats 0
     * as ready. Any other type returns -1, for example type 5.
     */
    public int prepareTransfer(Context context, NativeAdImpl nativeAdImpl) {
        BaseEntry adTemplate = nativeAdImpl.getTemplate();
        switch (adTemplate.getType()) {
            case 1:
                return ((DeepLinkTransferInfo) adTemplate).checkBeforeTransfer(context);
            case 2:
                return ((WechatTransferInfo) adTemplate).checkBeforeTransfer(context);
            case 3:
                return ((HtmlTransferInfo) adTemplate).checkBeforeTransfer(context);
            case 4:
                return ((DownloadTransferInfo) adTemplate).checkBeforeTransfer(context);
            default:
                break;
        }
        return -1;
    }

    public void transfer(Context context, Object obj) {
        NativeAdImpl nativeAdImpl = (NativeAdImpl) obj;
        // The state is set before any check, so it holds even when the pre-check fails.
        nativeAdImpl.getAdInfo().setState(3);
        final String sequence = nativeAdImpl.getSequence();
        Logger.d("JNativeAdTransfer", "transfer sequence:" + sequence);
        int requredValue = prepareTransfer(context, nativeAdImpl);
        // A nonzero pre-check result is sent as the code with -3301, and no transfer is attempted.
        if (requredValue != 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("code", requredValue);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3301,
                    bundle, nativeAdImpl);
            return;
        }
        BaseEntry adTemplate = nativeAdImpl.getTemplate();
        final int type = adTemplate.getType();
        // transferResult: 跳转结果（0 为成功）；requredValue: 上报的事件码
        int transferResult;
        // On success the code becomes the event for the type: 1214 for types 1 and 3, 1212 for
        // type 2, 1300 for type 4. On failure the template's own result is sent. For example, type
        // 4 returning 0 sends 1300 with 3301, and type 1 returning 5 sends 5 with -3301.
        switch (type) {
            case 1:
                transferResult = ((DeepLinkTransferInfo) adTemplate).transfer(context);
                requredValue = transferResult;
                if (transferResult == 0) {
                    requredValue = 1214;
                }
                break;
            case 2:
                transferResult = ((WechatTransferInfo) adTemplate).transfer(context);
                requredValue = transferResult;
                if (transferResult == 0) {
                    requredValue = 1212;
                }
                break;
            case 3:
                transferResult = ((HtmlTransferInfo) adTemplate).transfer(context);
                requredValue = transferResult;
                if (transferResult == 0) {
                    requredValue = 1214;
                }
                break;
            case 4:
                transferResult = ((DownloadTransferInfo) adTemplate).transfer(context);
                requredValue = transferResult;
                if (transferResult == 0) {
                    requredValue = 1300;
                }
                break;
            default:
                transferResult = -1;
                requredValue = 0;
                break;
        }

        // Only the sign of the message code tells success from failure; the detail travels in the
        // bundle.
        int resultCode = transferResult == 0 ? 3301 : -3301;
        Bundle bundle = new Bundle();
        bundle.putInt("code", requredValue);
        JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, resultCode,
                bundle, nativeAdImpl);
        // Render value 1 is logged as "dev" and any other value as "sdk".
        JAdLogger.d("JNativeAdTransfer", "event: transfer\n" +
                "adType: native\n" +
                "renderType: " + (nativeAdImpl.getAdInfo().getRender() == 1 ? "dev" : "sdk") + "\n" +
                "transferType:" + type + "\n" +
                "sequence: " + sequence + "\n" +
                "messageId:" + adTemplate.getTarget().getId() + "\n" +
                "status: " + (transferResult == 0 ? "success" : "fail") + "\n" +
                "resultCode: " + resultCode + "\n" +
                "adPosition:" + nativeAdImpl.getAdPosition() + "\n" +
                "adPositionId:" + nativeAdImpl.getAdInfo().getAdPositionId() + "\n" +
                "currentPage:" + JAdGlobal.getCurrentPage() + "\n" +
                "handle_class:" + NativeAdTransfer.class.getCanonicalName()
        );
    }

    /**
     * Reports the bundle's "code" as the event code, tagged with the current page. A missing key
     * gives 0.
     */
    public void onTransferSuccess(Context context, Bundle bundle, Object obj) {
        NativeAdImpl nativeAdImpl = (NativeAdImpl) obj;
        Logger.d("JNativeAdTransfer", "onTransferSuccess sequence:" + nativeAdImpl.getSequence());
        int resultCode = bundle.getInt("code");
        AdReporter.reportMsg(context, new ReportEvent()
                .setAdInfo(nativeAdImpl.getAdInfo())
                .setTag(JAdGlobal.getCurrentPage())
                .setEventCode(resultCode));

    }

    /**
     * Builds the same report as the success path; only the debug log differs.
     */
    public void onTransferFailed(Context context, Bundle bundle, Object obj) {
        NativeAdImpl nativeAdImpl = (NativeAdImpl) obj;
        Logger.d("JNativeAdTransfer", "onTransferFailed sequence:" + nativeAdImpl.getSequence());
        int resultCode = bundle.getInt("code");
        AdReporter.reportMsg(context, new ReportEvent()
                .setAdInfo(nativeAdImpl.getAdInfo())
                .setTag(JAdGlobal.getCurrentPage())
                .setEventCode(resultCode));
    }

}
