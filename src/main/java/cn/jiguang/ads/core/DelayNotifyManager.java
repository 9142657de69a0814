/*
 * Keeps timed notification tasks, each of which either shows a NotifyEntity or removes a
 * notification by id. Every change is saved as a JSON array in AdPrefs, and one main-thread
 * message 2014 is armed for the earliest due time. processDelayNotify runs and drops every due
 * task, then saves and re-arms, so the stored list and the timer stay in step.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.notify.JNotifyAdObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 定时通知：到开始时间展示（或应用内消息之后延迟展示），到结束时间移除。任务保存在 AdPrefs，
 * 最早到期的任务由主线程消息 2014 触发
 */
public class DelayNotifyManager {

    public static final String TAG = "JDelayNotifyManager";

    public static volatile DelayNotifyManager instance;

    /**
     * addTask and processDelayNotify hold this object's lock while they use the list; schedule,
     * save and load take no lock of their own.
     */
    public final List<ScheduledTask> tasks = new ArrayList<>();

    public static DelayNotifyManager getInstance() {
        if (instance == null) {
            synchronized (DelayNotifyManager.class) {
                if (instance == null) {
                    instance = new DelayNotifyManager();
                }
            }
        }
        return instance;
    }

    public static class ScheduledTask {
        public long time;
        public int notificationId;
        public NotifyEntity entity;
        public boolean fromInAppDelay;

        /**
         * 到时移除通知
         */
        public ScheduledTask(long time, int notificationId) {
            this.time = time;
            this.notificationId = notificationId;
        }

        /**
         * 到时展示通知
         */
        public ScheduledTask(long time, NotifyEntity entity, boolean fromInAppDelay) {
            this.time = time;
            this.entity = entity;
            this.fromInAppDelay = fromInAppDelay;
        }
    }

    /**
     * With process true the list is run at once, so a task that is already due fires now;
     * otherwise only the timer is re-armed.
     */
    public synchronized void addTask(Context context, ScheduledTask task, boolean process) {
        tasks.add(task);
        save(context);
        if (process) {
            processDelayNotify(context, null, false);
        } else {
            schedule(context);
        }
    }

    /**
     * 执行到期任务并安排下一个；初始化时先从 AdPrefs 读回任务
     */
    public synchronized void processDelayNotify(Context context, Object extra, boolean atInit) {
        try {
            if (atInit) {
                // load clears the list first, so tasks held in memory before this call are
                // replaced by the saved ones.
                load(context);
            }
            long now = System.currentTimeMillis();
            for (Iterator<ScheduledTask> iterator = tasks.iterator(); iterator.hasNext(); ) {
                ScheduledTask task = iterator.next();
                // A task due exactly now runs: with now at 1000, times 1000 and 900 run while 1001
                // waits.
                if (task.time > now) {
                    continue;
                }
                iterator.remove();
                // A task without an entity removes notification notificationId; a task with an
                // entity shows it directly if it came from an in-app delay, and otherwise posts it
                // through postNotifyAction.
                if (task.entity == null) {
                    NotifyAdHelper.removeNotification(context, task.notificationId);
                } else if (task.fromInAppDelay) {
                    NotifyAdHelper.NotifyAction.notifyNow(context, task.entity);
                } else {
                    NotifyAdHelper.postNotifyAction(context, task.entity);
                }
            }
            // Saving after the loop persists the removals, so a task that has run is not read back
            // after a restart.
            save(context);
            schedule(context);
        } catch (Throwable e) {
            Logger.w(TAG, "processDelayNotify failed " + e.getMessage());
        }
    }

    public final void schedule(Context context) {
        long next = Long.MAX_VALUE;
        for (ScheduledTask task : tasks) {
            next = Math.min(next, task.time);
        }
        // Removing any pending 2014 first keeps a single timer alive; when no tasks are left, none
        // is sent.
        JMessenger.getInstance().removeMainMessage(context, 2014);
        if (next != Long.MAX_VALUE) {
            // The delay is clamped at 0, so an overdue task at 900 with now at 1000 fires at once
            // instead of with -100.
            JMessenger.getInstance().sendMainMessage(context, JNotifyAdObserver.FLAG_NOTIFY, 2014, Math.max(0, next - System.currentTimeMillis()));
        }
    }

    public final void save(Context context) {
        try {
            JSONArray array = new JSONArray();
            for (ScheduledTask task : tasks) {
                JSONObject json = new JSONObject();
                json.put("time", task.time);
                json.put("notification_id", task.notificationId);
                json.put("in_app", task.fromInAppDelay);
                if (task.entity != null) {
                    json.put("entity", task.entity.toJson());
                }
                array.put(json);
            }
            AdPrefs.setNotifySchedule(context, array.toString());
        } catch (Throwable e) {
            Logger.w(TAG, "save failed " + e.getMessage());
        }
    }

    public final void load(Context context) {
        try {
            tasks.clear();
            JSONArray array = new JSONArray(AdPrefs.getNotifySchedule(context));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // A missing entity key gives "" from optString, which marks a removal task; a
                // malformed entry throws and stops loading, keeping only the entries read before
                // it.
                String entity = json.optString("entity");
                tasks.add(entity.isEmpty() ? new ScheduledTask(json.getLong("time"), json.getInt("notification_id"))
                        : new ScheduledTask(json.getLong("time"), NotifyEntity.fromJson(entity), json.optBoolean("in_app")));
            }
        } catch (Throwable e) {
            Logger.w(TAG, "load failed " + e.getMessage());
        }
    }
}
