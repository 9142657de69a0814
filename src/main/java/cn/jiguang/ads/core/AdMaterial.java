/*
 * Holds one ad's settings and content in a mutable bean: display style and gravity, frequency
 * limits per appKey and per position, timing, template and local web URLs, text, images, colors
 * and monitor links. Each setter writes one field and returns this, so calls can be chained.
 * Several setter names differ from the fields they write: setFragment writes limitPage,
 * setShowThresholdMillis writes renderMillis, setVibrationType writes defaults, setH5Url writes
 * url and setLoadUrl writes localWebUrl. Fields are public, so direct reads skip the fallbacks
 * that getRenderPageName, getAdSize, the color getters and the text-size getters apply.
 */
package cn.jiguang.ads.core;

import android.text.TextUtils;

import cn.jiguang.union.ads.base.api.JAdImage;
import cn.jiguang.union.ads.base.api.JAdSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 广告实体类
 * */
public class AdMaterial
{
    /**
     * 广告类型
     * */
    public int adStyle;
    
    /**
     * 广告对齐方式
     * */
    public int adGravity;
    
    /**
     * 同一 appKey 内的广告数量上限
     * */
    public int limitAppKeyCount;
    
    /**
     * 同一 appKey 内的请求间隔
     * */
    public int limitAppKeyInterval;
    
    /**
     * 同一广告位的广告数量上限
     * */
    public int limitPositionCount;
    
    /**
     * 同一广告位的请求间隔
     * */
    public int limitPositionInterval;
    
    /**
     * 页面限制
     */
    public String limitPage;
    
    /**
     * 广告展示延迟时间
     */
    public int delayMillis;
    
    /**
     * 广告渲染时间
     */
    public int renderMillis;
    
    /**
     * 广告有效时长
     */
    public int availableMillis;
    
    /**
     * 时间戳
     */
    public long updateTime;
    
    /**
     * 广告是否滑动取消
     */
    public boolean isSlideCancelEnable;
    
    /**
     * 广告坐标
     * */
    public AdLayoutParams coordinateInfo;
    
    /**
     * Shares its type with coordinateInfo but is a separate field, written only by setAdExtra or
     * directly, and it is not printed by toString.
     */
    public AdLayoutParams adExtra;
    /**
     * 广告链接地址
     */
    public String url;
    
    /**
     * 本地网页地址
     */
    public String localWebUrl;
    
    /**
     * 数据
     */
    public String data;
    
    /**
     * 广告标题
     * */
    public String title;
    
    /**
     * 广告内容
     * */
    public String content;
    
    /**
     * 广告图片列表
     * */
    public List<JAdImage> imageList;
    /**
     * 广告来源 app 应用名
     * */
    public String appName;
    
    /**
     * 广告来源 app 应用图标
     * */
    public String appIcon;
    
    /**
     * 默认样式
     */
    public int defaults;
    
    /**
     * 模板名称
     */
    public String renderPageName;
    
    /**
     * 广告尺寸
     */
    public JAdSize adSize;
    
    /**
     * 背景色
     * */
    public String backgroundColor;
    
    /**
     * 标题色，标题文字色
     * */
    public String titleColor;
    
    /**
     * 标题字体大小
     * */
    public int titleTextSize;
    
    /**
     * 文字色
     * */
    public String contentColor;
    
    /**
     * 内容文字大小
     * */
    public int contentTextSize;
    
    /**
     * 监控链接列表
     * */
    public HashMap<Integer, ArrayList<MonitorLink>> monitorLinkInfo = new HashMap<>();

    /**
     * 广告指定的定时间隔（秒），0 表示按退避计算
     */
    public long interval;

    /**
     * 创意类型，4 不需要渲染检查
     */
    public int creativeType;
    
    public int getAdStyle()
    {
        return adStyle;
    }
    
    /**
     * Writes adStyle and returns this. A chain such as new AdMaterial().setStyle(1).setGravity(2)
     * leaves adStyle at 1 and adGravity at 2 on the same instance.
     */
    public AdMaterial setStyle(int adStyle)
    {
        this.adStyle = adStyle;
        return this;
    }
    
    public int getGravity()
    {
        return adGravity;
    }
    
    /**
     * Stores the value as given, with no range check, and getGravity reads it back unchanged.
     */
    public AdMaterial setGravity(int adGravity)
    {
        this.adGravity = adGravity;
        return this;
    }
    
    public int getLimitAppKeyCount()
    {
        return limitAppKeyCount;
    }
    
    /**
     * None of the four limit setters validates its input: zero or negative counts and intervals
     * are stored and returned exactly as passed.
     */
    public AdMaterial setLimitAppKeyCount(int limitAppKeyCount)
    {
        this.limitAppKeyCount = limitAppKeyCount;
        return this;
    }
    
    public int getLimitAppKeyInterval()
    {
        return limitAppKeyInterval;
    }
    
    public AdMaterial setLimitAppKeyInterval(int limitAppKeyInterval)
    {
        this.limitAppKeyInterval = limitAppKeyInterval;
        return this;
    }
    
    public int getLimitPositionCount()
    {
        return limitPositionCount;
    }
    
    public AdMaterial setLimitPositionCount(int limitPositionCount)
    {
        this.limitPositionCount = limitPositionCount;
        return this;
    }
    
    public int getLimitPositionInterval()
    {
        return limitPositionInterval;
    }
    
    public AdMaterial setLimitPositionInterval(int limitPositionInterval)
    {
        this.limitPositionInterval = limitPositionInterval;
        return this;
    }
    
    public String getLimitPage()
    {
        return limitPage;
    }
    
    /**
     * Despite its name, this writes limitPage, the same field that getLimitPage returns.
     */
    public AdMaterial setFragment(String limitPage)
    {
        this.limitPage = limitPage;
        return this;
    }
    
    public int getDelayMillis()
    {
        return delayMillis;
    }
    
    /**
     * Writes delayMillis, the field getDelayMillis reads.
     */
    public AdMaterial setDelayDisplayMillis(int delayMillis)
    {
        this.delayMillis = delayMillis;
        return this;
    }
    
    public int getRenderMillis()
    {
        return renderMillis;
    }
    
    /**
     * Writes renderMillis, so getRenderMillis returns whatever threshold was passed here.
     */
    public AdMaterial setShowThresholdMillis(int renderMillis)
    {
        this.renderMillis = renderMillis;
        return this;
    }
    
    public int getAvailableMillis()
    {
        return availableMillis;
    }
    
    public AdMaterial setAvailableMillis(int availableMillis)
    {
        this.availableMillis = availableMillis;
        return this;
    }
    
    public long getUpdateTime()
    {
        return updateTime;
    }
    
    /**
     * The timestamp is kept as passed; no unit or clock conversion happens in this class.
     */
    public AdMaterial setUpdateTime(long updateTime)
    {
        this.updateTime = updateTime;
        return this;
    }
    
    public boolean isSlideCancelEnable()
    {
        return isSlideCancelEnable;
    }
    
    /**
     * Writes isSlideCancelEnable, whose getter has the same name as the field.
     */
    public AdMaterial setSwipeDismiss(boolean slideCancelEnable)
    {
        isSlideCancelEnable = slideCancelEnable;
        return this;
    }
    
    public AdLayoutParams getCoordinateInfo()
    {
        return coordinateInfo;
    }
    
    /**
     * Writes coordinateInfo, which getCoordinateInfo returns; adExtra is a different field and is
     * not touched.
     */
    public AdMaterial setLayoutParams(AdLayoutParams coordinateInfo)
    {
        this.coordinateInfo = coordinateInfo;
        return this;
    }
    
    public AdLayoutParams getAdExtra()
    {
        return adExtra;
    }
    
    public AdMaterial setAdExtra(AdLayoutParams adExtra)
    {
        this.adExtra = adExtra;
        return this;
    }
    
    /**
     * Returns url, the field that setH5Url writes.
     */
    public String getTemplateUrl()
    {
        return url;
    }
    
    public AdMaterial setH5Url(String url)
    {
        this.url = url;
        return this;
    }
    
    public String getLocalWebUrl()
    {
        return localWebUrl;
    }
    
    /**
     * Writes localWebUrl, read back by getLocalWebUrl.
     */
    public AdMaterial setLoadUrl(String localWebUrl)
    {
        this.localWebUrl = localWebUrl;
        return this;
    }
    
    public String getData()
    {
        return data;
    }
    
    public AdMaterial setData(String data)
    {
        this.data = data;
        return this;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public AdMaterial setTitle(String title)
    {
        this.title = title;
        return this;
    }
    
    public String getContent()
    {
        return content;
    }
    
    public AdMaterial setContent(String content)
    {
        this.content = content;
        return this;
    }
    
    public List<JAdImage> getImageList()
    {
        return imageList;
    }
    
    /**
     * Stores the list reference itself, so later changes the caller makes to that list are seen
     * through getImageList and toString.
     */
    public AdMaterial setImages(List<JAdImage> imageList)
    {
        this.imageList = imageList;
        return this;
    }
    
    public String getAppName()
    {
        return appName;
    }
    
    public AdMaterial setAppName(String appName)
    {
        this.appName = appName;
        return this;
    }
    
    /**
     * appIcon has no getter; it is read only through the public field or in toString output.
     */
    public AdMaterial setAppIcon(String appIcon)
    {
        this.appIcon = appIcon;
        return this;
    }
    
    public int getDefaults()
    {
        return defaults;
    }
    
    /**
     * Writes defaults, the value getDefaults returns.
     */
    public AdMaterial setVibrationType(int defaults)
    {
        this.defaults = defaults;
        return this;
    }
    
    public String getRenderPageName()
    {
        // Never returns null: an unset name reads back as an empty string, while the raw field and
        // toString still show null.
        return renderPageName == null ? "" : renderPageName;
    }
    
    public AdMaterial setRenderPageName(String renderPageName)
    {
        this.renderPageName = renderPageName;
        return this;
    }
    
    public JAdSize getAdSize()
    {
        // When no size is set, each call builds a new JAdSize that is not stored. Two calls
        // therefore return different objects, and changes made to the returned one are lost.
        return adSize == null ? new JAdSize() : adSize;
    }
    
    public AdMaterial setAdSize(JAdSize adSize)
    {
        this.adSize = adSize;
        return this;
    }
    
    public String getBackgroundColor()
    {
        // TextUtils.isEmpty is true for both null and an empty string, so either one reads back as
        // "#FFFFFF". Any other string, valid color or not, is returned unchanged.
        return TextUtils.isEmpty(backgroundColor) ? "#FFFFFF" : backgroundColor;
    }
    
    public AdMaterial setBackgroundColor(String backgroundColor)
    {
        this.backgroundColor = backgroundColor;
        return this;
    }
    
    public String getTitleColor()
    {
        // Null or empty falls back to "#000000"; the stored field keeps the original value.
        return TextUtils.isEmpty(titleColor) ? "#000000" : titleColor;
    }
    
    public AdMaterial setTitleColor(String titleColor)
    {
        this.titleColor = titleColor;
        return this;
    }
    
    public String getContentColor()
    {
        // Same fallback as the title color: null or empty becomes "#000000".
        return TextUtils.isEmpty(contentColor) ? "#000000" : contentColor;
    }
    
    public AdMaterial setContentColor(String contentColor)
    {
        this.contentColor = contentColor;
        return this;
    }
    
    public int getTitleTextSize()
    {
        // Any value of zero or below falls back to 16. For example, setTitleSize(0) or
        // setTitleSize(-5) both read back as 16. The setter still stores the raw value.
        return titleTextSize <= 0 ? 16 : titleTextSize;
    }
    
    public AdMaterial setTitleSize(int titleTextSize)
    {
        this.titleTextSize = titleTextSize;
        return this;
    }
    
    public int getContentTextSize()
    {
        // Any value of zero or below falls back to 13. For example, setContentSize(-1) reads
        // back as 13, while 20 reads back as 20.
        return contentTextSize <= 0 ? 13 : contentTextSize;
    }
    
    public AdMaterial setContentSize(int contentTextSize)
    {
        this.contentTextSize = contentTextSize;
        return this;
    }
    
    /**
     * Per the field comment, 0 means the interval is computed by backoff. There is no setter, so
     * the value comes only from writes to the public field.
     */
    public long getInterval()
    {
        return interval;
    }

    public int getCreativeType()
    {
        // Read-only through methods; like interval, it is set only by assigning the public field.
        // The field comment marks 4 as the type that skips the render check.
        return creativeType;
    }

    public HashMap<Integer, ArrayList<MonitorLink>> getMonitorLinkInfo()
    {
        // Returns the live map, not a copy, so adding or removing entries through the result
        // changes this object.
        return monitorLinkInfo;
    }
    
    public AdMaterial setMonitorLinkInfo(HashMap<Integer, ArrayList<MonitorLink>> monitorLinkInfo)
    {
        // Keep this non-null: toString calls monitorLinkInfo.toString() and would throw
        // NullPointerException on a null map. The map passed in is stored by reference.
        this.monitorLinkInfo = monitorLinkInfo;
        return this;
    }
    
    /**
     * adExtra, updateTime, interval and creativeType are not part of the output, so two instances
     * that differ only in those fields print the same text.
     */
    @Override
    public String toString()
    {
        // coordinateInfo and imageList print "null" while unset. adSize goes through getAdSize,
        // so an unset size prints as a fresh JAdSize. The color and text-size fields print their
        // raw stored values, not the getter fallbacks.
        return "\n{\n" +
                "  adStyle=" + adStyle + ",\n" +
                "  adGravity=" + adGravity + ",\n" +
                "  limitAppKeyCount=" + limitAppKeyCount + ",\n" +
                "  limitAppKeyInterval=" + limitAppKeyInterval + ",\n" +
                "  limitPositionCount=" + limitPositionCount + ",\n" +
                "  limitPositionInterval=" + limitPositionInterval + ",\n" +
                "  limitPage=" + limitPage + ",\n" +
                "  delayMillis=" + delayMillis + ",\n" +
                "  renderMillis=" + renderMillis + ",\n" +
                "  availableMillis=" + availableMillis + ",\n" +
                "  isSlideCancelEnable=" + isSlideCancelEnable + ",\n" +
                "  coordinateInfo=" + coordinateInfo + ",\n" +
                "  url=" + url + ",\n" +
                "  localWebUrl=" + localWebUrl + ",\n" +
                "  data=" + data + "\n" +
                "  title=" + title + "\n" +
                "  content=" + content + "\n" +
                "  imageList=" + imageList + "\n" +
                "  appName=" + appName + "\n" +
                "  appIcon=" + appIcon + "\n" +
                "  defaults=" + defaults + "\n" +
                "  renderPageName=" + renderPageName + "\n" +
                "  adSize=" + getAdSize().toString() + "\n" +
                "  backgroundColor=" + backgroundColor + "\n" +
                "  titleColor=" + titleColor + "\n" +
                "  titleTextSize=" + titleTextSize + "\n" +
                "  contentColor=" + contentColor + "\n" +
                "  contentTextSize=" + contentTextSize + "\n" +
                "  monitorLinkInfo=" + monitorLinkInfo.toString() + "\n" +
                "}";
    }
}
