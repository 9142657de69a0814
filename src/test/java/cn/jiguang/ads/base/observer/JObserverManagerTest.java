/*
 * Checks JObserverManager's routing with observers that record each call. dispatchMessage reaches
 * every registered observer, while handleMessage and handleMessageOnRemoteProcess reach only the
 * observer whose getFlag equals the flag argument. A second registration with a flag already
 * present leaves one entry per flag and keeps the observer registered first.
 */
package cn.jiguang.ads.base.observer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JObserverManagerTest {

    /**
     * Records each call as its kind and message type, so routing can be compared as plain strings.
     */
    static class Recorder extends JObserver {
        final int flag;
        final List<String> seen = new ArrayList<>();

        Recorder(int flag) {
            this.flag = flag;
        }

        @Override
        public int getFlag() {
            return flag;
        }

        @Override
        public void dispatchMessage(Context context, int type, Bundle data, Object extra) {
            seen.add("dispatch " + type);
        }

        @Override
        public void handleMessage(Context context, int type, Bundle data, Object extra) {
            seen.add("main " + type);
        }

        @Override
        public void handleMessageOnRemoteProcess(Context context, int type, Bundle data, Object extra) {
            seen.add("remote " + type);
        }
    }

    @Test
    public void routesByFlagAndKeepsOneObserverPerFlag() {
        JObserverManager manager = new JObserverManager();
        Recorder core = new Recorder(0);
        Recorder notify = new Recorder(1);
        manager.observer(core);
        manager.observer(notify);
        manager.observer(new Recorder(1));
        // Three registrations, two flags, two entries.
        assertEquals(2, manager.observerQueue.size());

        manager.dispatchMessage(null, 1000, null, null);
        manager.handleMessage(null, 1, 2013, null, null);
        manager.handleMessageOnRemoteProcess(null, 0, 1105, null, null);

        // Flag 0 got the broadcast and the remote call sent with flag 0. Flag 1 got the broadcast
        // and the main call sent with flag 1, and since notify saw them, the later Recorder(1) did
        // not replace it.
        assertEquals(List.of("dispatch 1000", "remote 1105"), core.seen);
        assertEquals(List.of("dispatch 1000", "main 2013"), notify.seen);
    }
}
