/*
 * Checks under Robolectric what the application sets up at start: the Titanium instance and V8
 * runtime it registers, the exact set of external modules with their info entries, the onAppCreate
 * hooks of two project modules, the launcher activity, the app properties, the CommonJS sources
 * read from assets, and the declared local-notification service. Each test reads the application
 * that Robolectric builds from the manifest, so startup has already run before any assertion.
 */
package com.cyvemex.workplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkplanApplicationTest {
	/**
	 * The exact set the runtime must hold, and each id must also have a module info entry.
	 */
	private static final String[] MODULE_IDS = { "bencoding.utterance", "com.telmera.workplan.utils",
		"com.telmera.workplan.bluetooth", "com.telmera.workplan.webview", "com.cyvemex.workplan.sensors", "ti.barcode",
		"ti.identity", "ti.crashlytics", "ti.playservices", "firebase.core", "firebase.cloudmessaging" };

	/**
	 * The cast fails if the manifest's application is not WorkplanApplication.
	 */
	private final WorkplanApplication app = (WorkplanApplication) RuntimeEnvironment.getApplication();

	@Test
	public void startsWithEveryModuleHookAndInfo() throws Exception {
		assertSame(app, TiApplication.getInstance());
		V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
		assertSame(app, runtime.getContext());
		// Set equality, so a missing or an extra module both fail.
		assertEquals(new HashSet<>(Arrays.asList(MODULE_IDS)), runtime.getExternalModules().keySet());
		// The barcode module is registered with its bootstrap class.
		assertEquals(ti.barcode.TiModuleBootstrap.class, runtime.getExternalModules().get("ti.barcode"));

		Set<String> infoIds = new HashSet<>();
		for (KrollModuleInfo info : KrollModule.getCustomModuleInfos()) {
			infoIds.add(info.getId());
		}
		// containsAll, not equality: other infos may be registered too, as the launcher test adds
		// one.
		assertTrue(infoIds.containsAll(Arrays.asList(MODULE_IDS)));

		// The project's own onAppCreate hooks keep the application they are given.
		assertSame(app, staticField("com.telmera.workplan.utils.UtilsModule", "mTiApplication"));
		assertSame(app, staticField("com.cyvemex.workplan.sensors.WorkPlanSensorsModule", "mTiApplication"));
	}

	/**
	 * Reads a private static field by reflection; get(null) only works for static fields.
	 */
	private static Object staticField(String className, String name) throws Exception {
		java.lang.reflect.Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void launcherActivityBecomesRootAndCurrentWithoutModuleVerification() {
		// Resolved from the manifest's launcher entry, so this proves which activity launches.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(WorkplanActivity.class.getName(), launch.getComponent().getClassName());

		// The base verification would finish the root activity for a module missing from the
		// runtime; the app's override skips it.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("missing", "not.in.runtime", "", "", "", "", "", ""));
		// setup() drives the activity through create, start and resume, where a root activity
		// would run module verification.
		WorkplanActivity activity = Robolectric.buildActivity(WorkplanActivity.class, launch).setup().get();

		assertSame(activity, TiApplication.getAppCurrentActivity());
		assertSame(activity, app.getRootActivity());
		// Not finishing shows the verification was skipped despite the unknown module info.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void appInfoReachesTheHost() {
		// The values must match the build's app info exactly.
		KrollDict properties = app.getAppProperties();
		assertEquals("com.cyvemex.workplan", properties.get("id"));
		assertEquals("WorkPlan", properties.get("name"));
		assertEquals("4.38.17", properties.get("version"));
		assertEquals("41ffc247-462b-4785-9caa-6dcf83a17074", properties.get("guid"));
		assertEquals("production", properties.get("deployType"));
	}

	@Test
	public void moduleScriptsComeFromTheAssets() {
		KrollSourceCodeProvider[] providers = { new com.telmera.workplan.utils.CommonJsSourceProvider(),
			new com.telmera.workplan.bluetooth.CommonJsSourceProvider(), new com.telmera.workplan.webview.CommonJsSourceProvider(),
			new com.cyvemex.workplan.sensors.CommonJsSourceProvider() };
		// Paired with providers by index, so both arrays must keep the same order.
		String[] ids = { "com.telmera.workplan.utils", "com.telmera.workplan.bluetooth", "com.telmera.workplan.webview",
			"com.cyvemex.workplan.sensors" };
		for (int i = 0; i < providers.length; i++) {
			// Each provider's main script is a one-line export of its own id.
			String main = "exports.id = '" + ids[i] + "';\n";
			assertEquals(main, providers[i].getSourceCode());
			// The "${moduleid}/" prefix plus the id resolves to the same main script.
			assertEquals(main, providers[i].getSourceCode("${moduleid}/" + ids[i]));
			// Unknown names give null rather than throwing.
			assertNull(providers[i].getSourceCode("absent"));
		}
		// Only the utils provider is checked for a lib file.
		assertEquals("exports.part = 'lib';\n", providers[0].getSourceCode("lib/part"));
	}

	@Test
	public void localNotificationServiceIsDeclaredAndStartsWithItsScript() throws Exception {
		Class<Lib_services_notification_android_LocalNotificationServiceService> service =
			Lib_services_notification_android_LocalNotificationServiceService.class;
		// getServiceInfo throws NameNotFoundException when the service is not in the manifest.
		assertNotNull(app.getPackageManager().getServiceInfo(new ComponentName(app, service), 0));

		Lib_services_notification_android_LocalNotificationServiceService started =
			Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1).get();
		// The service resolves its script URL from its class, without a URL in the intent.
		assertEquals("lib/services/notification/android/LocalNotificationService.js", started.getUrl());
	}
}
