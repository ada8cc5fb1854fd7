// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll.util;

import android.content.Context;
import android.content.res.AssetManager;

/** Holds the app's assets for KrollAssetHelper. */
public final class KrollAssetCache {
	private static AssetManager assets;

	public static void init(Context context) {
		assets = context.getAssets();
	}

	static AssetManager getAssets() {
		return assets;
	}
}
