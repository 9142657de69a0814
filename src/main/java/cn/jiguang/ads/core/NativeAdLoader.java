/*
 * Turns pushed native ad messages into ad objects, checks them, and sends load, request and result
 * calls to one of two loaders, picked by the slot's loader value or by a bundle's load_type.
 * onMessage reads a binary header (a type byte, a message id and length-prefixed text) and splits
 * the text into two lines and a JSON body. parseAds then builds ads through four fill steps and
 * drops any ad that lacks material or a template. verifyAds reports each ad's check result and
 * keeps the ones that pass; these are posted to the main thread with 3101, or -3101 when none
 * pass.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;

import cn.jiguang.ads.base.callback.OnAdListener;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.JNativeAdObserver;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.union.ads.base.api.JAdImage;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton with no per-request fields, so each call depends only on its arguments
 * and on the two loader singletons.
 */
public class NativeAdLoader {
	public static final String TAG = "JNativeAdLoader";

	/**
	 * Double-checked locking; the volatile instance field makes a thread that sees a non-null
	 * value also see the fully constructed object.
	 */
	public static NativeAdLoader getInstance() {
		if (instance == null) {
			synchronized (NativeAdLoader.class) {
				if (instance == null) {
					instance = new NativeAdLoader();
				}
			}
		}
		return instance;
	}

	/**
	 * Only the SDK loader is released or re-initialised here; the dev loader is left untouched by
	 * pause and resume.
	 */
	public void pause(Context context) {
		NativeAdLoaderSdk.getInstance().release(context);
	}

	public void resume(Context context) {
		NativeAdLoaderSdk.getInstance().init(context);
	}

	/**
	 * The checks run in a fixed order and the first failure decides the returned code; 0 means
	 * loading may go ahead. Only the connection failure and the blacklist failure call
	 * AdReportHelper. Those two are the only steps that need adType and inPos, so both values are
	 * worked out after the first three checks.
	 */
	public int checkLoadable(Context context, JNativeAdSlot jNativeAdSlot) {
		if (!NativePrefs.isEnabled(context)) {
			Logger.d(TAG, "can't load, because native ad not enable");
			return 7008;
		}
		if (!JAdGlobal.isForeground()) {
			Logger.d(TAG, "can't load, because not foreground");
			return 7007;
		}
		if (SystemUtil.isActivityUnavailable(JAdGlobal.getCurrentActivity())) {
			Logger.d(TAG, "can't load, because not foreground");
			return 7010;
		}
		String inPos = jNativeAdSlot.getAdPosition();
		int protocolType;
		// protocolType is 12 for the dev loader and 22 for any other loader value. adType then
		// splits 12 by render mode. For example, a dev slot rendered by the SDK gives 12, a dev
		// slot with any other render value gives 13, and a non-dev slot gives 22.
		if (jNativeAdSlot.getLoader() == JNativeAdSlot.LOADER_DEV) {
			protocolType = 12;
		} else {
			protocolType = 22;
		}
		int adType;
		if (protocolType == 12) {
			if (jNativeAdSlot.getRender() == JNativeAdSlot.RENDER_SDK) {
				adType = 12;
			} else {
				adType = 13;
			}
		} else {
			adType = protocolType;
		}
		if (!JAdGlobal.isTcpConnecting()) {
			Logger.d(TAG, "can't load, because tcp not connecting");
			AdReportHelper.report(context, adType, 104, inPos);
			return 7005;
		}
		String currentPage = JAdGlobal.getCurrentPage();
		if (PageFilter.isInBlackList(context, currentPage)) {
			AdReportHelper.report(context, adType, 106, inPos);
			Logger.d(TAG, "can't load, because limit blackList [" + currentPage + "]");
			return 7004;
		} else if (!PageFilter.isInWhiteList(context, currentPage)) {
			Logger.d(TAG, "can't load, because limit whiteList [" + currentPage + "]");
			return 7004;
		}
		return 0;
	}

	/**
	 * obj must be a Pair of a slot and a listener. A wrong type throws ClassCastException, which
	 * is caught and only logged.
	 */
	public void handleLoadMessage(Context context, Object obj) {
		try {
			Pair<JNativeAdSlot, OnAdListener> pair = (Pair) obj;
			loadAd(context, pair.first, pair.second);
		} catch (Throwable e) {
			Logger.w(TAG, "handleLoadMessage failed " + e.getMessage());
		}
	}

	/**
	 * A loader value other than the SDK or dev constants matches no case, so nothing is loaded and
	 * the listener is never called.
	 */
	public void loadAd(Context context, JNativeAdSlot jNativeAdSlot, OnAdListener onAdListener) {
		int type = jNativeAdSlot.getLoader();
		switch (type) {
		case JNativeAdSlot.LOADER_SDK:
			NativeAdLoaderSdk.getInstance().loadAd(context, jNativeAdSlot, onAdListener);
			break;
		case JNativeAdSlot.LOADER_DEV:
			NativeAdLoaderDev.getInstance().loadAd(context, jNativeAdSlot, onAdListener);
			break;
		}
	}

	/**
	 * The cast is not inside a try block, so a non-slot obj throws ClassCastException to the
	 * caller. Unknown loader values do nothing.
	 */
	public void sendRequest(Context context, Object obj) {
		JNativeAdSlot slot = (JNativeAdSlot) obj;
		int type = slot.getLoader();
		switch (type) {
		case JNativeAdSlot.LOADER_SDK:
			NativeAdLoaderSdk.getInstance().sendSdkRequest(context, slot);
			break;
		case JNativeAdSlot.LOADER_DEV:
			NativeAdLoaderDev.getInstance().sendDevRequest(context, slot);
			break;
		}
	}

	public void onLoadSuccess(Context context, Bundle bundle, Object obj) {
		try {
			// The incoming list is copied into a new LinkedList. In the default branch both
			// loaders receive this same copy.
			List<JNativeAd> ads = new LinkedList<>((List<JNativeAd>) obj);
			// onMessage sets load_type to 0 or 1. A missing key gives -1 and falls to the default
			// branch, which notifies both loaders, SDK first.
			int type = bundle.getInt("load_type", -1);
			switch (type) {
			case 0:
				NativeAdLoaderSdk.getInstance().onLoadSuccess(context, bundle, ads);
				break;
			case 1:
				NativeAdLoaderDev.getInstance().onLoadSuccess(context, bundle, ads);
				break;
			default:
				NativeAdLoaderSdk.getInstance().onLoadSuccess(context, bundle, ads);
				NativeAdLoaderDev.getInstance().onLoadSuccess(context, bundle, ads);
				break;
			}
		} catch (Throwable e) {
			Logger.w(TAG, "onLoadSuccess failed, " + e.getMessage());
		}
	}

	/**
	 * This method has no try block, so an exception thrown by either loader reaches the caller;
	 * obj is passed through unchanged.
	 */
	public void onLoadFailed(Context context, Bundle bundle, Object obj) {
		int type = bundle.getInt("load_type", -1);
		switch (type) {
		case 0:
			NativeAdLoaderSdk.getInstance().onLoadFailed(context, bundle, obj);
			break;
		case 1:
			NativeAdLoaderDev.getInstance().onLoadFailed(context, bundle, obj);
			break;
		default:
			// Here NativeAdLoaderDev is notified before the SDK loader, the reverse of
			// onLoadSuccess.
			NativeAdLoaderDev.getInstance().onLoadFailed(context, bundle, obj);
			NativeAdLoaderSdk.getInstance().onLoadFailed(context, bundle, obj);
			break;
		}
	}

	public void onMessage(Context context, Bundle bundle) {
		try {
			// The body is one type byte, an 8-byte id, a 2-byte length, and then that many UTF-8
			// bytes of text; ByteBuffer reads big-endian by default. A missing body or a buffer
			// that is too short throws, and the catch at the end handles it.
			long rid = bundle.getLong("rid");
			ByteBuffer buffer = ByteBuffer.wrap(bundle.getByteArray("body"));
			// byte
			final byte messageType = buffer.get();
			// long
			final long messageId = buffer.getLong();
			// getShort is signed, so a length above 32767 reads as negative; the array allocation
			// then throws and the catch below handles it.
			int appIdSize = buffer.getShort();
			byte[] appIdBytes = new byte[appIdSize];
			buffer.get(appIdBytes);
			String appId = new String(appIdBytes, StandardCharsets.UTF_8);
			switch (messageType) {
			case 106: {
				// The request goes out before parsing starts, so it is sent even when the JSON
				// below fails to parse.
				AdProtocol.getInstance().sendRequest(context, rid, messageType, messageId);
				// The text is split into a first line, a second line and the JSON rest. The offset
				// adds 2 for one '\n' after each line. Example: with lines "a" and "bc", the JSON
				// starts at 1 + 2 + 2 = 5. With fewer than two lines readLine returns null,
				// length() throws, and the catch below handles it.
				StringReader stringReader = new StringReader(appId);
				LineNumberReader lineReader = new LineNumberReader(stringReader);
				String appIdTrue = lineReader.readLine();
				String appKey = lineReader.readLine();
				String strJson = appId.substring(appIdTrue.length() + appKey.length() + 2);
				JSONObject dataJson = new JSONObject(strJson);
				List<NativeAdImpl> ads = parseAds(context, dataJson);
				// When nothing parses, handling ends without any message to listeners; only the
				// all-failed case below posts -3101.
				if (ads.isEmpty()) {
					Logger.ww(TAG, "onMessage parse failed");
					return;
				}
				if (ads.size() == 1) {
					JAdLogger.json(TAG, dataJson.toString());
				}
				NativeAdImpl ad = ads.get(0);
				String sequence = ad.getSequence();
				// Only the first ad's sequence is checked. load_type becomes 1 when
				// NativeAdLoaderDev holds a listener for it, otherwise 0. onLoadSuccess and
				// onLoadFailed route on this value.
				boolean isExists = NativeAdLoaderDev.getInstance().hasLoadListener(sequence);
				int isCallback = isExists ? 1 : 0;
				Bundle data = new Bundle();
				data.putString("sequence", sequence);
				data.putInt("load_type", isCallback);
				// The bundle is built before verification, so the success message and the failure
				// message carry the same sequence and load_type.
				List<NativeAdImpl> successAds = verifyAds(context, ads);
				if (successAds.isEmpty()) {
					data.putInt("code", 1489);
					JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3101, data, null);
					Logger.ww(TAG, "all messages verify failed");
					return;
				}
				// The message object is successAds, not ads, so receivers see only verified ads.
				// The render label below still comes from the first parsed ad, even if that ad
				// failed verification.
				JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3101, data, successAds);
				String adType = ad.getAdInfo().getRender() == 1 ? "dev" : "sdk";
				JAdLogger.d(TAG, "event: load\nadType: native\nappKey: " + AppInfoCache.getInstance().getAppKey(context) + "\nuid: " + AppInfoCache
						.getInstance().getUid(context) + "\nregisterId: " + AppInfoCache.getInstance().getRegisterId(context) + "\nrenderType: "
						+ adType + "\nstatus: success\nrid: " + rid + "\nsequence: " + sequence + "\nmessageId: " + messageId + "\nmessageType: "
						+ messageType + "\nappId: " + appIdTrue + "\nappKey: " + appKey + "\ndateLength: " + strJson.length() + "\nhandle_class:" + getClass().getCanonicalName());
			}
			break;
			default: {
				Logger.d(TAG, "message type not match 106, current message type is " + messageType);
			}
			break;
			}
		} catch (Throwable e) {
			Logger.ww(TAG, "onMessage failed " + e.getMessage());
		}
	}

	/**
	 * 上报消息的校验结果
	 */
	public final List<NativeAdImpl> verifyAds(Context context, List<NativeAdImpl> ads) {
		// Each ad is first reported with 1205, and then prepareTransfer decides its fate. Any
		// nonzero result is reported as that ad's own event, and the ad is left out of the list.
		List<NativeAdImpl> successList = new ArrayList<NativeAdImpl>();
		for (NativeAdImpl ad : ads) {
			// adEvent = verifying
			AdReporter.reportMsg(context, new ReportEvent().setAdInfo(ad.getAdInfo()).setTag(JAdGlobal.getCurrentPage()).setEventCode(
					1205));
			int code = NativeAdTransfer.getInstance().prepareTransfer(context, ad);
			if (code != 0) {
				// adEvent verify failure
				AdReporter.reportMsg(context, new ReportEvent().setAdInfo(ad.getAdInfo()).setTag(JAdGlobal.getCurrentPage()).setEventCode(
						code));
				continue;
			}
			// adEvent verify success
			successList.add(ad);
		}
		Logger.d(TAG, "onMessage - verify receive ads, failedCount:" + (ads.size() - successList.size()) + "; originCount:" + ads.size());
		// 两个不成功回调优先级为 1489 > 1488
		// 所有消息校验失败, adEvent = all verfy fails
		if (successList.isEmpty()) {
			// 所有消息校验失败
			for (NativeAdImpl ad : ads) {
				ReportEvent e = new ReportEvent().setAdInfo(ad.getAdInfo()).setEventCode(1489);
				AdReporter.reportMsg(JAdGlobal.getContext(), e);
			}
		} else if (successList.size() > 0) {
			for (NativeAdImpl ad : successList) {
				ReportEvent e = new ReportEvent().setAdInfo(ad.getAdInfo()).setEventCode(1488);
				AdReporter.reportMsg(JAdGlobal.getContext(), e);
			}
		}
		return successList;
	}

	/**
	 * render_type and sequence_id come from the top level and are shared by every ad. With a
	 * non-empty contents array, each element becomes its own ad; otherwise the top-level object is
	 * treated as a single ad. An ad needs in_content and a usable first action to get both
	 * material and a template. The result may be empty but is never null.
	 */
	public final List<NativeAdImpl> parseAds(Context context, JSONObject jo) {
		List<NativeAdImpl> ads = new LinkedList<>();
		int renderType = jo.optInt("render_type");
		String sequence = jo.optString("sequence_id");
		JSONArray contents = jo.optJSONArray("contents");
		if (contents != null && contents.length() != 0) {
			for (int i = 0; i < contents.length(); i++) {
				// optJSONObject returns null for an element that is not an object; the fill
				// methods then call methods on null and throw, and onMessage's catch absorbs this.
				JSONObject content = contents.optJSONObject(i);
				NativeAdImpl ad = new NativeAdImpl();
				ad.setAdInfo(new AdInfo().setRender(renderType).setOperation(1).setSequence(sequence));
				fillBaseInfo(context, content, ad);
				fillContentInfo(context, content, ad);
				fillRenderInfo(context, content, ad);
				fillActionInfo(context, content, ad);
				if (ad.getMaterial() == null || ad.getTemplate() == null) {
					continue;
				}
				ads.add(ad);
			}
		} else {
			NativeAdImpl ad = new NativeAdImpl();
			ad.setAdInfo(new AdInfo().setRender(renderType).setOperation(1).setSequence(sequence));
			fillBaseInfo(context, jo, ad);
			fillContentInfo(context, jo, ad);
			fillRenderInfo(context, jo, ad);
			fillActionInfo(context, jo, ad);
			if (!(ad.getMaterial() == null || ad.getTemplate() == null)) {
				ads.add(ad);
			}
		}
		return ads;
	}

	/**
	 * The id is the first non-empty value among ad_id, msg_id and _jmsgid_. If all three are
	 * empty, an error is logged but the empty id is still set. The position fields stay unset when
	 * in_content or in_template_content is missing.
	 */
	public final void fillBaseInfo(Context context, JSONObject jo, NativeAdImpl ad) {
		String messageId = jo.optString("ad_id");
		if (TextUtils.isEmpty(messageId)) {
			messageId = jo.optString("msg_id");
		}
		if (TextUtils.isEmpty(messageId)) {
			messageId = jo.optString("_jmsgid_");
		}
		if (TextUtils.isEmpty(messageId)) {
			Logger.e(TAG, "fillBaseInfo messageId is empty");
		}
		ad.getAdInfo().setId(messageId);
		JSONObject inContentJSON = jo.optJSONObject("in_content");
		if (inContentJSON == null) {
			return;
		}
		JSONObject contentJSON = inContentJSON.optJSONObject("in_template_content");
		if (contentJSON == null) {
			return;
		}
		String adPosition = contentJSON.optString("in_position");
		String adPositionId = contentJSON.optString("in_position_id");
		ad.getAdInfo().setAdPosition(adPosition).setAdPositionId(adPositionId);
	}

	public final void fillContentInfo(Context context, JSONObject jo, NativeAdImpl ad) {
		JSONObject inContentJSON = jo.optJSONObject("in_content");
		if (inContentJSON == null) {
			return;
		}
	}

	/**
	 * 填充素材和渲染信息
	 */
	public final void fillRenderInfo(Context context, JSONObject jo, NativeAdImpl ad) {
		JSONObject inContentJSON = jo.optJSONObject("in_content");
		if (inContentJSON == null) {
			return;
		}
		// Values given in seconds are converted to milliseconds. display_check_time defaults to 1
		// s, and any result of 0 or less is replaced by 1000 ms; for example, -3 gives -3000,
		// which becomes 1000.
		int messageCount = inContentJSON.optInt("in_msgcount_limit", 0);
		int messageInterval = 1000 * inContentJSON.optInt("in_msg_gap", 0);
		int valid = 1000 * inContentJSON.optInt("display_check_time", 1);
		if (valid <= 0) {
			valid = 1000;
		}
		// 监控链接
		HashMap<Integer, ArrayList<MonitorLink>> linksMap = new HashMap<>();
		// Links are grouped by link_type, and repeated types add to the same list. Entries with a
		// type of 0 or less, or with an empty link, are skipped. getJSONObject throws on an
		// element that is not an object, which ends the loop but keeps the links already gathered.
		JSONArray links = inContentJSON.optJSONArray("monitor_links");
		if (links != null) {
			try {
				for (int i = 0, size = links.length(); i < size; i++) {
					JSONObject jsonLink = links.getJSONObject(i);
					if (jsonLink == null) {
						continue;
					}
					int linkType = jsonLink.optInt("link_type");
					String monitorLink = jsonLink.optString("monitor_link");
					if (linkType <= 0 || TextUtils.isEmpty(monitorLink)) {
						Logger.w(TAG, "monitor link is invalid, type: " + linkType + ", link: " + monitorLink);
						continue;
					}
					MonitorLink link = new MonitorLink().setType(linkType).setLink(monitorLink);
					ArrayList<MonitorLink> linkList = linksMap.get(linkType);
					if (linkList == null) {
						linkList = new ArrayList<>();
					}
					linkList.add(link);
					linksMap.put(linkType, linkList);
				}
			} catch (Throwable t) {
				Logger.w(TAG, "monitor link parse failed, error: " + t.getMessage());
			}
		}
		// The material is attached before in_template_content is checked. An ad with in_content
		// but no template content still gets material, holding only the limits, the validity and
		// the links.
		AdMaterial material = new AdMaterial();
		material.setLimitAppKeyCount(messageCount) //
				.setLimitAppKeyInterval(messageInterval) //
				.setAvailableMillis(valid) //
				.setMonitorLinkInfo(linksMap);
		ad.setMaterial(material);
		JSONObject renderJSON = inContentJSON.optJSONObject("in_template_content");
		if (renderJSON == null) {
			Logger.d(TAG, "renderJSON is null");
			return;
		}
		double sizeRatio = renderJSON.optDouble("in_size_ratio", -1D);
		int coordinateType = renderJSON.optInt("in_coordinate_type", -1);
		JSONArray checkCoordinate = renderJSON.optJSONArray("in_show_coordinate");
		// in_show_coordinate is read as [left, top, right, bottom]. A missing entry, or a missing
		// array, gives -1 for that side.
		int marginLeft = checkCoordinate == null ? -1 : checkCoordinate.optInt(0, -1);
		int marginTop = checkCoordinate == null ? -1 : checkCoordinate.optInt(1, -1);
		int marginRight = checkCoordinate == null ? -1 : checkCoordinate.optInt(2, -1);
		int marginBottom = checkCoordinate == null ? -1 : checkCoordinate.optInt(3, -1);
		int windowWidth = renderJSON.optInt("in_win_width", -1);
		int windowHeight = renderJSON.optInt("in_win_height", -1);
		int type = renderJSON.optInt("in_style_type");
		AdLayoutParams params = new AdLayoutParams() //
				.setType(type) //
				.setRatio(sizeRatio) //
				.setMarginType(coordinateType) //
				.setMarginLeft(marginLeft) //
				.setMarginTop(marginTop) //
				.setMarginRight(marginRight) //
				.setMarginBottom(marginBottom) //
				.setWidth(windowWidth) //
				.setHeight(windowHeight);
		// in_style_type sets style and gravity: 2 gives style 2 centred, 11 and 12 give style 1 at
		// the top or bottom, 31 and 32 give style 4 at the left or right, and 5 gives style 5 at
		// the bottom. Any other type leaves both at 0.
		int style = 0;
		int gravity = 0;
		switch (type) {
		case 2:
			style = 2;
			gravity = Gravity.CENTER;
			break;
		case 11:
			style = 1;
			gravity = Gravity.TOP;
			break;
		case 12:
			style = 1;
			gravity = Gravity.BOTTOM;
			break;
		case 31:
			style = 4;
			gravity = Gravity.LEFT;
			break;
		case 32:
			style = 4;
			gravity = Gravity.RIGHT;
			break;
		case 5:
			style = 5;
			gravity = Gravity.BOTTOM;
			break;
		}
		String fragment = renderJSON.optString("in_fragment", "");
		int delayDisplayTime = inContentJSON.optInt("in_delay_display_time", 0) * 1000;
		// The locals are reused for the per-position limits; the per-app values stored in the
		// material earlier keep their first values.
		messageCount = renderJSON.optInt("in_pos_msgcount_limit", 0);
		messageInterval = renderJSON.optInt("in_pos_msg_gap", 0) * 1000;
		// The show threshold defaults to 10 s, which is 10000 ms. Swipe dismiss stays on unless
		// swipe_dismiss is present and not 1.
		int uiDismissTime = renderJSON.optInt("ein_show_threshold_time", 10) * 1000;
		int dismissInterval = renderJSON.optInt("expire_time", 3600);
		boolean dismissEnable = renderJSON.optInt("swipe_dismiss", 1) == 1;
		String h5Url = renderJSON.optString("in_h5_template_url");
		JSONObject h5Json = renderJSON.optJSONObject("in_h5_template_data");
		String h5Data = h5Json != null ? h5Json.toString() : "";
		// Any nonzero in_support_vibration gives vibration type 2; zero or absent gives 0.
		int vibType = renderJSON.optInt("in_support_vibration") == 0 ? 0 : 2;
		material //
				.setStyle(style) //
				.setGravity(gravity) //
				.setShowThresholdMillis(uiDismissTime) //
				.setLimitPositionCount(messageCount) //
				.setLimitPositionInterval(messageInterval) //
				.setFragment(fragment) //
				.setDelayDisplayMillis(delayDisplayTime) //
				.setSwipeDismiss(dismissEnable) //
				.setLayoutParams(params) //
				.setH5Url(h5Url) //
				.setData(h5Data) //
				.setVibrationType(vibType);
		ad.setMaterial(material);
		// 填充模板渲染的材料数据
		JSONObject h5JSON = renderJSON.optJSONObject("in_h5_template_data");
		if (h5JSON == null) {
			return;
		}
		String title = h5JSON.optString("in_title");
		String content = h5JSON.optString("in_body_content");
		// Paths are read from in_pic_path1 to in_pic_pathN, where N is in_pic_count (default 1).
		// For example, a count of 3 reads paths 1, 2 and 3. A missing path still adds an image
		// with an empty url, and a count of 0 or less adds no images.
		int pictureCount = h5JSON.optInt("in_pic_count", 1);
		List<JAdImage> images = new LinkedList<JAdImage>();
		for (int i = 1; i < (1 + pictureCount); i++) {
			String picPath = h5JSON.optString("in_pic_path" + i);
			JAdImage image = new JAdImage();
			image.setUrl(picPath);
			images.add(image);
		}
		String appName = h5JSON.optString("in_app_name");
		String appIcon = h5JSON.optString("in_app_icon");
		JSONObject extrasJSON = h5JSON.optJSONObject("in_extras");
		// Colours and sizes are set only when in_extras exists. Their defaults are a white
		// background, black title and content, title size 16 and content size 13.
		if (extrasJSON != null) {
			String backgroundColor = extrasJSON.optString("ein_background_color", "#FFFFFF");
			String titleColor = extrasJSON.optString("ein_title_color", "#000000");
			String contentColor = extrasJSON.optString("ein_content_color", "#000000");
			int titleSize = extrasJSON.optInt("ein_title_size", 16);
			int contentSize = extrasJSON.optInt("ein_content_size", 13);
			material.setBackgroundColor(backgroundColor) //
					.setTitleColor(titleColor) //
					.setContentColor(contentColor) //
					.setTitleSize(titleSize) //
					.setContentSize(contentSize);
		}
		// 填充模板素材
		material.setTitle(title) //
				.setContent(content) //
				.setImages(images) //
				.setAppName(appName) //
				.setAppIcon(appIcon);
		ad.setMaterial(material);
	}

	/**
	 * ein_action_type decides the entry type: 1 gives a deep link entry, 2 a WechatTransferInfo, 3
	 * a URL entry with a browser type, and 4 a download entry. The entry gets the ad's info and
	 * the action type before it becomes the ad's template.
	 */
	public final void fillActionInfo(Context context, JSONObject jo, NativeAdImpl ad) {
		JSONObject inContentJSON = jo.optJSONObject("in_content");
		if (inContentJSON == null) {
			return;
		}
		JSONArray actions = inContentJSON.optJSONArray("in_intent_actions");
		if (actions == null) {
			return;
		}
		// Only the first action is used. No action, an unknown type or a missing intent object
		// returns without a template, so parseAds drops the ad.
		JSONObject jsonObject = actions.optJSONObject(0);
		if (jsonObject == null) {
			return;
		}
		int actionType = jsonObject.optInt("ein_action_type");
		BaseEntry entry;
		switch (actionType) {
		case 1:
			JSONObject localJSON = jsonObject.optJSONObject("ein_intent");
			if (localJSON == null) {
				return;
			}
			String localUrl = localJSON.optString("n_url");
			String localPackName = localJSON.optString("n_package_name");
			entry = new DeepLinkTransferInfo().setUri(localUrl).setPackageName(localPackName);
			break;
		case 2:
			JSONObject weChatJSON = jsonObject.optJSONObject("ein_wx_intent");
			if (weChatJSON == null) {
				return;
			}
			String weChatSignature = weChatJSON.optString("app_singed_md5");
			String weChatAppId = weChatJSON.optString("wx_app_id");
			String originalId = weChatJSON.optString("mini_originid");
			String path = weChatJSON.optString("mini_path");
			int miniType = weChatJSON.optInt("mini_type");
			entry = new WechatTransferInfo().setAppSignature(weChatSignature) //
					.setTargetAppId(weChatAppId) //
					.setOriginalTargetAppId(originalId) //
					.setTargetPath(path) //
					.setWechatType(miniType);
			int verCode = SystemUtil.getAppVersionCode(context, "com.tencent.mm");
			// 当这个parameter为null的时候当作验证appid和签名
			boolean checkAppid = true;
			boolean checkSignature = true;
			JSONArray parameter = weChatJSON.optJSONArray("wx_limits");
			if (parameter == null || parameter.length() == 0) {
				((WechatTransferInfo) entry).setAppIdEnable(checkAppid).setSignatureEnable(checkSignature);
				break;
			}
			// 取不超过已安装微信版本的最大vcode对应的校验配置
			int maxVerCode = 0;
			for (int pi = 0; pi < parameter.length(); pi++) {
				JSONObject pj = parameter.optJSONObject(pi);
				if (pj == null) {
					continue;
				}
				int pjVer = pj.optInt("vcode");
				if (pjVer > maxVerCode && verCode >= pjVer) {
					maxVerCode = pjVer;
					checkAppid = pj.optBoolean("check_appid", true);
					checkSignature = pj.optBoolean("check_md5", true);
				}
			}
			((WechatTransferInfo) entry).setAppIdEnable(checkAppid).setSignatureEnable(checkSignature);
			break;
		case 3:
			JSONObject htmlJSON = jsonObject.optJSONObject("ein_intent");
			if (htmlJSON == null) {
				return;
			}
			String url = htmlJSON.optString("n_url");
			int openType = htmlJSON.optInt("n_url_open_type");
			entry = new HtmlTransferInfo().setUrl(url).setBrowserType(openType);
			break;
		case 4:
			JSONObject downloadJSON = jsonObject.optJSONObject("ein_intent");
			if (downloadJSON == null) {
				return;
			}
			String downloadUrl = downloadJSON.optString("n_url");
			String downloadPackName = downloadJSON.optString("n_package_name");
			entry = new DownloadTransferInfo().setUrl(downloadUrl).setPackageName(downloadPackName);
			// A download action without ein_extras returns before any template is set, so parseAds
			// drops the ad.
			JSONObject downloadExtras = jsonObject.optJSONObject("ein_extras");
			if (downloadExtras == null) {
				return;
			}
			String notifyName = downloadExtras.optString("n_target_app_name");
			String notifyIcon = downloadExtras.optString("n_target_app_icon");
			// Each n_ flag is inverted: 0 or absent gives true, and any other value gives false.
			// For example, n_no_swipe_cancel 1 makes canSwipeCancel false.
			boolean swipeCancel = downloadExtras.optInt("n_no_swipe_cancel", 0) == 0;
			boolean installType = downloadExtras.optInt("n_install_type", 0) == 0;
			boolean failInstallType = downloadExtras.optInt("n_fail_install_type", 0) == 0;
			boolean downloadPopwin = downloadExtras.optInt("n_pop_grant_win", 0) == 0;
			int downloadType = downloadExtras.optInt("n_download_type", 0);
			((DownloadTransferInfo) entry) //
					.setNotifyPkgName(notifyName) //
					.setNotifyIcon(notifyIcon) //
					.setCanSwipeCancel(swipeCancel) //
					.setSysInstallType(installType) //
					.setFailSysInstallType(failInstallType) //
					.setAllowPopWin(downloadPopwin) //
					.setDownloadType(downloadType);
			break;
		default:
			return;
		}
		entry.setTarget(ad.getAdInfo());
		entry.setType(actionType);
		ad.setTemplate(entry);
	}

	/**
	 * Set by getInstance; being volatile lets the unlocked first check there see a fully built
	 * object.
	 */
	public static volatile NativeAdLoader instance;
}
