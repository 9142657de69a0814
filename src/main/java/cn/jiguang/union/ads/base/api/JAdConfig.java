/*
 * Holds the logger switch, which is off by default. Builder copies its own loggerEnable into a new
 * JAdConfig, so each build call returns a separate instance.
 */
package cn.jiguang.union.ads.base.api;

public class JAdConfig {

    public boolean loggerEnable = false;

    public boolean isLoggerEnable() {
        return loggerEnable;
    }

    public static class Builder {

        public boolean loggerEnable;

        public Builder setLoggerEnable(boolean loggerEnable) {
            this.loggerEnable = loggerEnable;
            return this;
        }

        public JAdConfig build() {
            JAdConfig jAdConfig = new JAdConfig();
            jAdConfig.loggerEnable = loggerEnable;
            return jAdConfig;
        }

    }

}
