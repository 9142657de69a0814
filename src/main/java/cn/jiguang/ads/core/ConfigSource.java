package cn.jiguang.ads.core;

/**
 * 配置来源：ConfigReader 的方法都是静态的
 */
public interface ConfigSource {
}
