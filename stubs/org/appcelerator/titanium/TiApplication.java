// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;

import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.runtime.v8.V8Runtime;

/** The Titanium host: the app instance, its metadata and its root and current activities. */
public abstract class TiApplication extends Application {
	private static final String TAG = "TiApplication";
	private static TiApplication instance;

	protected ITiAppInfo appInfo;
	private final KrollDict appProperties = new KrollDict();
	private Activity rootActivity;
	private Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static TiApplication getInstance() {
		return instance;
	}

	/** Publishes the app info as the Ti.App properties that JavaScript reads. */
	protected void postAppInfo() {
		appProperties.put("id", appInfo.getId());
		appProperties.put("name", appInfo.getName());
		appProperties.put("version", appInfo.getVersion());
		appProperties.put("publisher", appInfo.getPublisher());
		appProperties.put("url", appInfo.getUrl());
		appProperties.put("description", appInfo.getDescription());
		appProperties.put("copyright", appInfo.getCopyright());
		appProperties.put("guid", appInfo.getGUID());
		appProperties.put("deployType", appInfo.getDeployType());
		appProperties.put("buildType", appInfo.getBuildType());
	}

	public KrollDict getAppProperties() {
		return appProperties;
	}

	/** The runtime is up; nothing more to do without a JavaScript engine. */
	protected void postOnCreate() {
		Log.d(TAG, "application created");
	}

	/** Finishes the root activity when a registered module is missing from the runtime. */
	public void verifyCustomModules(TiRootActivity rootActivity) {
		Map<String, Class<? extends KrollExternalModule>> modules =
			((V8Runtime) KrollRuntime.getInstance()).getExternalModules();
		for (KrollModuleInfo info : KrollModule.getCustomModuleInfos()) {
			if (!modules.containsKey(info.getId())) {
				Log.e(TAG, "Module not found: " + info.getId());
				rootActivity.finish();
				return;
			}
		}
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public Activity getRootActivity() {
		return rootActivity;
	}

	void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	void setRootActivity(Activity activity) {
		rootActivity = activity;
	}

	public static Activity getAppCurrentActivity() {
		return instance == null ? null : instance.currentActivity;
	}

	public static Activity getAppRootOrCurrentActivity() {
		if (instance == null) {
			return null;
		}
		return instance.rootActivity != null ? instance.rootActivity : instance.currentActivity;
	}
}
