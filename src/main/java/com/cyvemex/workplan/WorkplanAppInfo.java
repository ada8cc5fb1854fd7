/*
 * Gives Titanium the app's fixed identity. Every ITiAppInfo getter returns a constant, so none of
 * these values can change while the app runs.
 */
package com.cyvemex.workplan;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class WorkplanAppInfo implements ITiAppInfo {
	private static final String LCAT = "AppInfo";

	public WorkplanAppInfo(TiApplication app) {

	}

	@Override
	public String getDeployType() {
		// Deploy type is always production, whatever BuildConfig.DEBUG holds.
		return "production";
	}

	@Override
	public String getId() {
		return "com.cyvemex.workplan";
	}

	@Override
	public String getUrl() {
		return "http://sample-corp.example";
	}

	@Override
	public String getName() {
		return "WorkPlan";
	}

	@Override
	public String getVersion() {
		// This literal repeats BuildConfig.VERSION_NAME as a separate string, so both must be
		// changed together.
		return "4.38.17";
	}

	@Override
	public String getPublisher() {
		return "Sample Corp";
	}

	@Override
	public String getDescription() {
		return "WorkPlan";
	}

	@Override
	public String getCopyright() {
		return "2022 by Example Corp";
	}

	@Override
	public String getGUID() {
		return "41ffc247-462b-4785-9caa-6dcf83a17074";
	}

  @Override
  public String getIcon() {
    return "ic_launcher.png";
  }

	@Override
	public boolean isFullscreen() {
		return false;
	}

	@Override
	public String getBuildType() {
		return "";
	}
}
