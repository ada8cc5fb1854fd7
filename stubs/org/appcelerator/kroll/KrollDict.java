// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.titanium.util.TiConvert;

/** The property map JavaScript objects arrive as. */
public class KrollDict extends HashMap<String, Object> {
	public KrollDict() {
	}

	public KrollDict(Map<? extends String, ?> map) {
		super(map);
	}

	public String getString(String key) {
		return TiConvert.toString(get(key));
	}

	public int getInt(String key) {
		return TiConvert.toInt(get(key));
	}

	public String[] getStringArray(String key) {
		Object value = get(key);
		if (!(value instanceof Object[])) {
			return null;
		}
		Object[] values = (Object[]) value;
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strings[i] = TiConvert.toString(values[i]);
		}
		return strings;
	}

	/** The result shape of Titanium callbacks: code 0 is success, anything else an error. */
	public void putCodeAndMessage(int code, String message) {
		put("code", code);
		put("success", code == 0);
		if (message != null) {
			put("error", message);
		}
	}
}
