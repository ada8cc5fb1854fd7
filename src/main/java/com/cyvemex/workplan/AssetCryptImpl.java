package com.cyvemex.workplan;

import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * The app's encrypted asset store. This build ships no encrypted assets, so it holds none and
 * every read falls through to the plain assets.
 */
public final class AssetCryptImpl implements KrollAssetHelper.AssetCrypt {

	@Override
	public String readAsset(String path) {
		return null;
	}
}
