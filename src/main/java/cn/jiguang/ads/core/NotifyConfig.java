/*
 * Completes a notification channel config and, on API 26 and above, registers the matching
 * NotificationChannel. The sound URI and channel id are resolved on every version. useChannel
 * becomes true only after the channel has been created. Any exception is logged and leaves
 * useChannel unchanged.
 */
package cn.jiguang.ads.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.ads.base.log.Logger;

/**
 * 通知渠道配置
 */
public class NotifyConfig {

    public static final String DEFAULT_CHANNEL_ID = "jad_notify";

    public static class ChannelConfig {
        public boolean useChannel;
        public String channelId;
        public String soundName;
        public int priority;
        public int defaults;
        public String channelTag;
        public Uri sound;

        public ChannelConfig(String channelId, String soundName, int priority, int defaults, String channelTag) {
            this.channelId = channelId;
            this.soundName = soundName;
            this.priority = priority;
            this.defaults = defaults;
            this.channelTag = channelTag;
        }
    }

    /**
     * 没有渠道时用 channelTag，再没有用默认渠道；API 26 起创建渠道，优先级决定渠道重要性
     */
    public static void initChannel(Context context, ChannelConfig config) {
        try {
            config.sound = NotifyAdHelper.getSoundUri(context, config.soundName);
            if (TextUtils.isEmpty(config.channelId)) {
                // With an empty channelId and channelTag "news", the id becomes "news". When both
                // are empty, it becomes "jad_notify".
                config.channelId = !TextUtils.isEmpty(config.channelTag) ? config.channelTag : DEFAULT_CHANNEL_ID;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Below API 26 there are no channels, so the method returns here with the id and
                // sound filled in but useChannel untouched.
                return;
            }
            int importance;
            // PRIORITY_HIGH (1) and PRIORITY_MAX (2) map to high importance, and PRIORITY_LOW (-1)
            // maps to low. PRIORITY_MIN (-2) or anything lower maps to min. PRIORITY_DEFAULT (0)
            // falls through to default importance.
            if (config.priority >= Notification.PRIORITY_HIGH) {
                importance = NotificationManager.IMPORTANCE_HIGH;
            } else if (config.priority == Notification.PRIORITY_LOW) {
                importance = NotificationManager.IMPORTANCE_LOW;
            } else if (config.priority <= Notification.PRIORITY_MIN) {
                importance = NotificationManager.IMPORTANCE_MIN;
            } else {
                importance = NotificationManager.IMPORTANCE_DEFAULT;
            }
            // The channel id also serves as the channel's user-visible name.
            NotificationChannel channel = new NotificationChannel(config.channelId, config.channelId, importance);
            channel.enableVibration((config.defaults & Notification.DEFAULT_VIBRATE) != 0);
            channel.enableLights((config.defaults & Notification.DEFAULT_LIGHTS) != 0);
            // A resolved sound always wins. Without one, the system default sound is kept only
            // when defaults includes DEFAULT_SOUND, and otherwise the channel is silent. For
            // example, defaults of DEFAULT_VIBRATE alone gives a channel that vibrates with no
            // sound.
            if (config.sound != null) {
                channel.setSound(config.sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            } else if ((config.defaults & Notification.DEFAULT_SOUND) == 0) {
                channel.setSound(null, null);
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            // This flag is reached only when the channel was created without an exception.
            config.useChannel = true;
        } catch (Throwable e) {
            Logger.w("NotifyConfig", "initChannel failed " + e.getMessage());
        }
    }
}
