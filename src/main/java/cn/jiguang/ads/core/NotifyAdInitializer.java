package cn.jiguang.ads.core;

/**
 * 通知广告初始化标记，由 NotifyAdBusiness.init 创建
 */
public class NotifyAdInitializer {
}
