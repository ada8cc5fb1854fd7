package com.cyvemex.workplan;

import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.kroll.KrollProxy;
import org.robolectric.shadows.ShadowLooper;

/** A JavaScript event listener that keeps what it receives. */
public class Events implements KrollFunction {
	public final List<Object> received = new CopyOnWriteArrayList<>();

	public static Events listen(KrollProxy proxy, String eventName) {
		Events events = new Events();
		proxy.addEventListener(eventName, events);
		return events;
	}

	@Override
	public Object call(KrollObject thisObject, Object[] args) {
		received.add(args[0]);
		return null;
	}

	/** Waits up to ten seconds, running the main looper, for the n-th event (1-based) and returns its data. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> await(int n) {
		for (int waits = 0; received.size() < n; waits++) {
			if (waits == 500) {
				fail("event " + n + " never came; got " + received);
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return (Map<String, Object>) received.get(n - 1);
	}
}
