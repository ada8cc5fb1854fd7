// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.kroll.util;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads the app's scripts: from the AssetCrypt when it has them, else from the plain assets. */
public final class KrollAssetHelper {
	/** The app's store of encrypted assets. */
	public interface AssetCrypt {
		/** The asset's text, or null when it holds no such asset. */
		String readAsset(String path);
	}

	private static AssetCrypt assetCrypt;

	public static void setAssetCrypt(AssetCrypt crypt) {
		assetCrypt = crypt;
	}

	/** The asset's text, or null when it is absent. */
	public static String readAsset(String path) {
		if (assetCrypt != null) {
			String source = assetCrypt.readAsset(path);
			if (source != null) {
				return source;
			}
		}
		AssetManager assets = KrollAssetCache.getAssets();
		if (assets == null) {
			return null;
		}
		try (InputStream in = assets.open(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString(StandardCharsets.UTF_8.name());
		} catch (IOException e) {
			return null;
		}
	}
}
