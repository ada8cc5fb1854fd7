// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.titanium;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;

/** A Titanium activity: becomes current as it starts, and answers permission requests. */
public abstract class TiBaseActivity extends Activity {
	private static final Map<Integer, KrollFunction> permissionCallbacks = new HashMap<>();
	private static final Map<Integer, KrollObject> permissionContexts = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TiApplication.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TiApplication.getInstance().setCurrentActivity(this);
	}

	public static synchronized void registerPermissionRequestCallback(Integer requestCode, KrollFunction callback,
		KrollObject context) {
		permissionCallbacks.put(requestCode, callback);
		permissionContexts.put(requestCode, context);
	}

	/** Hands the answer to the callback registered under the request code: code 0 when granted. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		KrollFunction callback;
		KrollObject context;
		synchronized (TiBaseActivity.class) {
			callback = permissionCallbacks.remove(requestCode);
			context = permissionContexts.remove(requestCode);
		}
		if (callback == null) {
			return;
		}
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		KrollDict response = new KrollDict();
		response.putCodeAndMessage(granted ? 0 : -1, granted ? null : "Permission denied");
		callback.callAsync(context, response);
	}
}
