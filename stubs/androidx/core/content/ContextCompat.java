// Stand-in for androidx.core (see README.md): not served on the registries here.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

/** Starts a foreground service where the platform has them, else a plain one. */
public class ContextCompat {
	public static void startForegroundService(Context context, Intent intent) {
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}
