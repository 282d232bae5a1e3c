/*
 * Stand-in for the host engine's push service (the engine is not in this repo). The plug-in starts
 * it with the extra "type": 1 turns push messages on, 0 off.
 */
package org.sytavik.wbpalmstar.platform.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PushService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int type = intent == null ? 0 : intent.getIntExtra("type", 0);
		Log.i("PushService", type == 1 ? "push on" : "push off");
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
