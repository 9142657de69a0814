/*
 * A bare service whose onBind returns null, so binding gives clients no interface.
 */
package cn.jiguang.ads.base.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JAdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
