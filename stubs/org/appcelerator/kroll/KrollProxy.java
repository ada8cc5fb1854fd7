// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.appcelerator.titanium.TiApplication;

/** A native object that JavaScript holds: its properties and its event listeners. */
public class KrollProxy {
	protected final KrollDict properties = new KrollDict();
	/** Guarded by itself, not by the proxy, so events fire while a module method holds the proxy. */
	private final Map<String, List<KrollFunction>> listeners = new HashMap<>();
	private final KrollObject krollObject = new KrollObject();
	protected Activity activity;

	public KrollProxy() {
		activity = TiApplication.getAppCurrentActivity();
	}

	/** Takes the dict the proxy was created with in JavaScript. */
	public void handleCreationDict(KrollDict dict) {
		if (dict != null) {
			properties.putAll(dict);
		}
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public KrollObject getKrollObject() {
		return krollObject;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** What the app's JavaScript does with proxy.addEventListener(name, fn). */
	public void addEventListener(String eventName, KrollFunction listener) {
		synchronized (listeners) {
			listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
		}
	}

	public boolean hasListeners(String eventName) {
		synchronized (listeners) {
			List<KrollFunction> list = listeners.get(eventName);
			return list != null && !list.isEmpty();
		}
	}

	/** Calls each listener of the event with the data; false when there is none. */
	public boolean fireEvent(String eventName, Object data) {
		List<KrollFunction> list;
		synchronized (listeners) {
			list = listeners.containsKey(eventName) ? new ArrayList<>(listeners.get(eventName)) : null;
		}
		if (list == null || list.isEmpty()) {
			return false;
		}
		// Listeners run on the calling thread before fireEvent returns in this stub, whereas
		// Titanium hands events to the JavaScript thread.
		for (KrollFunction listener : list) {
			listener.call(krollObject, new Object[] { data });
		}
		return true;
	}
}
