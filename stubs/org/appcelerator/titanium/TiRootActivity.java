// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.titanium;

import android.os.Bundle;

/** The app's first activity: the root, which verifies the custom modules as it starts. */
public class TiRootActivity extends TiBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TiApplication.getInstance().setRootActivity(this);
		super.onCreate(savedInstanceState);
		TiApplication.getInstance().verifyCustomModules(this);
	}
}
