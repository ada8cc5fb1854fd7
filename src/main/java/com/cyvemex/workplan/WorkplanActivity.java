/*
 * Root activity with no code of its own; all behaviour comes from TiRootActivity.
 */
package com.cyvemex.workplan;

import org.appcelerator.titanium.TiRootActivity;

public final class WorkplanActivity extends TiRootActivity {
}
