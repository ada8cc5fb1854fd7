// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package ti.modules.titanium.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.appcelerator.kroll.common.Log;

/** A service that runs one of the app's scripts; with no engine, it keeps the script's path. */
public class TiJSIntervalService extends Service {
	private final String url;

	public TiJSIntervalService(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("TiJSIntervalService", "Starting service script " + url);
		return START_NOT_STICKY;
	}
}
