/*
 * Starts the app process in a fixed order. It sets the app info and asset handling, runs the base
 * Titanium start-up, then builds a V8 runtime and registers eleven native module bootstrap classes
 * with it by name before initialising the Kroll runtime. After that it calls the static
 * onAppCreate hook of seven of those modules through reflection and records descriptive metadata
 * for all eleven. A failure to load a class or run a hook is logged and rethrown as an unchecked
 * exception, so a missing module stops start-up instead of being skipped.
 */
package com.cyvemex.workplan;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetCache;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

public final class WorkplanApplication extends TiApplication {
	private static final String TAG = "WorkplanApplication";

	@Override
	public void onCreate() {
		// Assigned before super.onCreate, so the inherited appInfo field already holds
		// WorkplanAppInfo when the base start-up runs.
		appInfo = new WorkplanAppInfo(this);

		// The asset crypt is installed and the asset cache initialised before super.onCreate;
		// moving these after it would let the base start-up run before asset access is set up.
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());
		KrollAssetCache.init(this);
		super.onCreate();

		// This single runtime collects every external module; all registrations below must finish
		// before it is handed to KrollRuntime.init.
		V8Runtime runtime = new V8Runtime();
		{
			Class<?> moduleClass = null;
			try {
				// Loads the bootstrap class by its fully qualified name and registers it under a
				// module id equal to that class's package. The raw (Class) cast lets the Class<?>
				// value be passed to addExternalModule.
				moduleClass = Class.forName("bencoding.utterance.TiModuleBootstrap");
				runtime.addExternalModule("bencoding.utterance", (Class) moduleClass);
			} catch (Throwable e) {
				// Catching Throwable also traps errors such as NoClassDefFoundError; the failing
				// class name is logged before rethrowing.
				Log.e(TAG, "Failed to add external module: " + "bencoding.utterance.TiModuleBootstrap");
				// Unchecked exceptions are rethrown unchanged. Checked ones such as
				// ClassNotFoundException, and any Error, are wrapped in RuntimeException, so
				// onCreate ends instead of carrying on without the module.
				throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
			}
		}
		{
			Class<?> moduleClass = null;
			try {
				// Same load-and-register step for the utils module. Each block is self-contained,
				// so removing a module means deleting its whole block here and its hook and
				// metadata further down.
				moduleClass = Class.forName("com.telmera.workplan.utils.TiModuleBootstrap");
				runtime.addExternalModule("com.telmera.workplan.utils", (Class) moduleClass);
			} catch (Throwable e) {
				Log.e(TAG, "Failed to add external module: " + "com.telmera.workplan.utils.TiModuleBootstrap");
				throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
			}
		}
		{
			Class<?> moduleClass = null;
			try {
				// Blocks run in order and the first failure aborts the rest. For example, if the
				// bluetooth bootstrap is missing, webview and every later module are never
				// registered.
				moduleClass = Class.forName("com.telmera.workplan.bluetooth.TiModuleBootstrap");
				runtime.addExternalModule("com.telmera.workplan.bluetooth", (Class) moduleClass);
			} catch (Throwable e) {
				Log.e(TAG, "Failed to add external module: " + "com.telmera.workplan.bluetooth.TiModuleBootstrap");
				throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
			}
		}
		{
			Class<?> moduleClass = null;
			try {
				moduleClass = Class.forName("com.telmera.workplan.webview.TiModuleBootstrap");
				runtime.addExternalModule("com.telmera.workplan.webview", (Class) moduleClass);
			} catch (Throwable e) {
				Log.e(TAG, "Failed to add external module: " + "com.telmera.workplan.webview.TiModuleBootstrap");
				throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
			}
		}
		{
			Class<?> moduleClass = null;
			try {
				// The sensors bootstrap sits under this app's own package but is loaded and
				// registered exactly like the others.
				moduleClass = Class.forName("com.cyvemex.workplan.sensors.TiModuleBootstrap");
				runtime.addExternalModule("com.cyvemex.workplan.sensors", (Class) moduleClass);
			} catch (Throwable e) {
				Log.e(TAG, "Failed to add external module: " + "com.cyvemex.workplan.sensors.TiModuleBootstrap");
				throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
			}
		}
		{
			Class<?> moduleClass = null;
			try {
				// Barcode is registered with the runtime here, although no onAppCreate hook is
				// called for it further down.
				moduleClass = Class.forName("ti.barcode.TiModuleBootstrap");
				runtime.addExternalModule("ti.barcode", (Class) moduleClass);
			} catch (Throwable e) {
				Log.e(TAG, "Failed to add external module: " + "ti.barcode.TiModuleBootstrap");
				throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
			}
		}
		{
			Class<?> moduleClass = null;
			try {
				moduleClass = Class.forName("ti.identity.TiModuleBootstrap");
				runtime.addExternalModule("ti.identity", (Class) moduleClass);
			} catch (Throwable e) {
				Log.e(TAG, "Failed to add external module: " + "ti.identity.TiModuleBootstrap");
				throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
			}
		}
		{
			Class<?> moduleClass = null;
			try {
				moduleClass = Class.forName("ti.crashlytics.TiModuleBootstrap");
				runtime.addExternalModule("ti.crashlytics", (Class) moduleClass);
			} catch (Throwable e) {
				Log.e(TAG, "Failed to add external module: " + "ti.crashlytics.TiModuleBootstrap");
				throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
			}
		}
		{
			Class<?> moduleClass = null;
			try {
				// Play services, like barcode and identity, gets only runtime registration and a
				// metadata entry, with no start-up hook.
				moduleClass = Class.forName("ti.playservices.TiModuleBootstrap");
				runtime.addExternalModule("ti.playservices", (Class) moduleClass);
			} catch (Throwable e) {
				Log.e(TAG, "Failed to add external module: " + "ti.playservices.TiModuleBootstrap");
				throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
			}
		}
		{
			Class<?> moduleClass = null;
			try {
				moduleClass = Class.forName("firebase.core.TiModuleBootstrap");
				runtime.addExternalModule("firebase.core", (Class) moduleClass);
			} catch (Throwable e) {
				Log.e(TAG, "Failed to add external module: " + "firebase.core.TiModuleBootstrap");
				throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
			}
		}
		{
			Class<?> moduleClass = null;
			try {
				// Last registration. A new module must be added before KrollRuntime.init, or it
				// will not be in the runtime when the runtime is initialised.
				moduleClass = Class.forName("firebase.cloudmessaging.TiModuleBootstrap");
				runtime.addExternalModule("firebase.cloudmessaging", (Class) moduleClass);
			} catch (Throwable e) {
				Log.e(TAG, "Failed to add external module: " + "firebase.cloudmessaging.TiModuleBootstrap");
				throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
			}
		}
		// Reached only if all eleven registrations succeeded, since any failure above has already
		// thrown.
		KrollRuntime.init(this, runtime);
		// postAppInfo and postOnCreate are inherited TiApplication steps. They run after runtime
		// initialisation and before any module hook below.
		postAppInfo();
		postOnCreate();
		{
			Class<?> moduleClass = null;
			try {
				// Looks up a public onAppCreate(TiApplication) method on the module class.
				// Invoking it with a null receiver works only because the method must be static.
				moduleClass = Class.forName("bencoding.utterance.UtteranceModule");
				Method method = moduleClass.getMethod("onAppCreate", TiApplication.class);
				method.invoke(null, this);
			} catch (Throwable e) {
				Log.e(TAG, "Error invoking: " + "bencoding.utterance.UtteranceModule" + "." + "onAppCreate" + "()");
				// Reflection wraps an exception thrown inside onAppCreate in
				// InvocationTargetException, and this line unwraps it. For example, if the hook
				// throws IllegalStateException, cause is that exception and it is rethrown
				// unchanged. If the method does not exist, the NoSuchMethodException is not
				// unwrapped and gets wrapped in RuntimeException instead.
				Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
				throw (cause instanceof RuntimeException) ? (RuntimeException) cause : new RuntimeException(cause);
			}
		}

		// Records the utterance module's descriptive metadata with KrollModule, straight after its
		// hook has run. Each module with a hook gets its info entry after that hook's block.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("utterance", "bencoding.utterance", "9e866641-584f-4790-b3a0-4a85ff81e25b", "2.0.0", "Android Text to Speech and Speech to Text for Titanium Mobile", "Jordan Sample", "Apache 2.0", "Copyright (c) 2014 by Jordan Sample(jsample)"));

		{
			Class<?> moduleClass = null;
			try {
				// Utils hook, using the same reflective call and error handling as the utterance
				// block above.
				moduleClass = Class.forName("com.telmera.workplan.utils.UtilsModule");
				Method method = moduleClass.getMethod("onAppCreate", TiApplication.class);
				method.invoke(null, this);
			} catch (Throwable e) {
				Log.e(TAG, "Error invoking: " + "com.telmera.workplan.utils.UtilsModule" + "." + "onAppCreate" + "()");
				Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
				throw (cause instanceof RuntimeException) ? (RuntimeException) cause : new RuntimeException(cause);
			}
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo("utils", "com.telmera.workplan.utils", "7ff4bc72-b3d6-476a-a83a-9c0b9c829d51", "2.0.0", "Utils module for android", "Example Team", "Commercial", "Copyright (c) 2022 by Example Corp"));

		{
			Class<?> moduleClass = null;
			try {
				// Hooks run one at a time in the listed order. A hook that needs another module's
				// hook to have run first must therefore come after it here.
				moduleClass = Class.forName("com.telmera.workplan.bluetooth.WorkPlanBluetoothModule");
				Method method = moduleClass.getMethod("onAppCreate", TiApplication.class);
				method.invoke(null, this);
			} catch (Throwable e) {
				Log.e(TAG, "Error invoking: " + "com.telmera.workplan.bluetooth.WorkPlanBluetoothModule" + "." + "onAppCreate" + "()");
				Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
				throw (cause instanceof RuntimeException) ? (RuntimeException) cause : new RuntimeException(cause);
			}
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo("WorkPlanBluetooth", "com.telmera.workplan.bluetooth", "29a5c4d8-f3f0-4f13-895a-ef59c6163b4d", "1.0.0", "WorkPlanBluetooth", "Example Corp", "Proprietary", "Copyright (c) 2023 by Example Corp"));

		{
			Class<?> moduleClass = null;
			try {
				// Webview hook, called only after the bluetooth hook and its metadata have
				// completed.
				moduleClass = Class.forName("com.telmera.workplan.webview.WebviewModule");
				Method method = moduleClass.getMethod("onAppCreate", TiApplication.class);
				method.invoke(null, this);
			} catch (Throwable e) {
				Log.e(TAG, "Error invoking: " + "com.telmera.workplan.webview.WebviewModule" + "." + "onAppCreate" + "()");
				Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
				throw (cause instanceof RuntimeException) ? (RuntimeException) cause : new RuntimeException(cause);
			}
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo("webview", "com.telmera.workplan.webview", "1776075e-265a-4714-9a54-9cd9c3691aea", "1.0.0", "A module that upgrades a Titanium webview to support native features that Titanium does not yet support.", "Example Corp", "Specify your license", "Copyright (c) 2023 by Example Corp"));

		{
			Class<?> moduleClass = null;
			try {
				// Sensors hook, loaded from this app's own package but called like the others.
				moduleClass = Class.forName("com.cyvemex.workplan.sensors.WorkPlanSensorsModule");
				Method method = moduleClass.getMethod("onAppCreate", TiApplication.class);
				method.invoke(null, this);
			} catch (Throwable e) {
				Log.e(TAG, "Error invoking: " + "com.cyvemex.workplan.sensors.WorkPlanSensorsModule" + "." + "onAppCreate" + "()");
				Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
				throw (cause instanceof RuntimeException) ? (RuntimeException) cause : new RuntimeException(cause);
			}
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo("WorkPlanSensors", "com.cyvemex.workplan.sensors", "0a946f02-ca9b-4192-9cd9-d9079d3e95dd", "3.0.0", "WorkPlanSensors", "Sample Corp", "Propritary", "Copyright (c) 2016 Sample Corp"));

		// Barcode and, on the next entry, identity get metadata only. Their classes were
		// registered with the runtime above, but no onAppCreate is called for them.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("barcode", "ti.barcode", "fe2e658e-0eaf-44a6-b6d1-c074d6b986a3", "6.0.1", "Lets you process 1D/2D barcodes.", "Sam Doe & Lee Roe", "Apache License, Version 2.0", "Copyright (c) 2010-2020 by Axway, Inc."));

		KrollModule.addCustomModuleInfo(new KrollModuleInfo("titanium-identity", "ti.identity", "c3d987a8-8bd4-42cd-a3e4-2a75952d1ea0", "3.1.0", "titanium-identity", "Alex Example", "Specify your license", "Copyright (c) 2017 by Your Company"));

		{
			Class<?> moduleClass = null;
			try {
				// Crashlytics hook. Like every hook, it runs after KrollRuntime.init and
				// postOnCreate.
				moduleClass = Class.forName("ti.crashlytics.TitaniumCrashlyticsModule");
				Method method = moduleClass.getMethod("onAppCreate", TiApplication.class);
				method.invoke(null, this);
			} catch (Throwable e) {
				Log.e(TAG, "Error invoking: " + "ti.crashlytics.TitaniumCrashlyticsModule" + "." + "onAppCreate" + "()");
				Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
				throw (cause instanceof RuntimeException) ? (RuntimeException) cause : new RuntimeException(cause);
			}
		}

		KrollModule.addCustomModuleInfo(new KrollModuleInfo("titanium-crashlytics", "ti.crashlytics", "108ab55a-0cbb-4c63-ade2-536dabdfa250", "2.5.5", "titanium-crashlytics", "Alex Example", "MIT", "Copyright (c) 2018-present by Alex Example"));

		// Play services and firebase.core, like barcode and identity, receive only a metadata
		// entry here.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("playservices", "ti.playservices", "32184149-411f-436b-92a8-c6ddb98a5fb6", "18.3.0", "Titanium Google Play Services module.", "", "Apache Public License v2", "Copyright (c) 2017-2020 by Axway Appcelerator"));

		KrollModule.addCustomModuleInfo(new KrollModuleInfo("titanium-firebase-core", "firebase.core", "ab3474fc-9923-4cda-a651-0dfc2ba3ad4c", "6.1.2", "titanium-firebase-core", "Alex Example", "Apache 2", "Copyright (c) 2017-present by Alex Example"));

		{
			Class<?> moduleClass = null;
			try {
				// Last hook. It runs after every other module's hook and after every metadata
				// entry except its own.
				moduleClass = Class.forName("firebase.cloudmessaging.CloudMessagingModule");
				Method method = moduleClass.getMethod("onAppCreate", TiApplication.class);
				method.invoke(null, this);
			} catch (Throwable e) {
				Log.e(TAG, "Error invoking: " + "firebase.cloudmessaging.CloudMessagingModule" + "." + "onAppCreate" + "()");
				Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
				throw (cause instanceof RuntimeException) ? (RuntimeException) cause : new RuntimeException(cause);
			}
		}

		// Final metadata entry; with it, each of the eleven runtime-registered modules has a
		// KrollModuleInfo.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("titanium-firebase-cloud-messaging", "firebase.cloudmessaging", "61e63a26-50eb-4ec9-9199-aff987a96a67", "3.2.2", "titanium-firebase-cloud-messaging", "Chris Placeholder", "Apache 2", "Copyright (c) 2018-present by Chris Placeholder"));

	}

	/**
	 * Overridden with an empty body, so a call here from the root activity does nothing.
	 */
	@Override
	public void verifyCustomModules(TiRootActivity rootActivity) {
	}
}
