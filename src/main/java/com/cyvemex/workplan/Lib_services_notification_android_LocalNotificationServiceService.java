/*
 * Runs the JavaScript file passed to the constructor as an Android service through Titanium's
 * TiJSIntervalService base class, with no other logic.
 */
package com.cyvemex.workplan;

import ti.modules.titanium.android.TiJSIntervalService;

public final class Lib_services_notification_android_LocalNotificationServiceService extends TiJSIntervalService
{
	public Lib_services_notification_android_LocalNotificationServiceService() {
		super("lib/services/notification/android/LocalNotificationService.js");
	}
}
