/*
 * Named HandlerThread that adds nothing to the platform class.
 */
package cn.jiguang.ads.base.handler;

import android.os.HandlerThread;

public class JHandlerThread extends HandlerThread {

    public JHandlerThread(String name) {
        super(name);
    }
}
