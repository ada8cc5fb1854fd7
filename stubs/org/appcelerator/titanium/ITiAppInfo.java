// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.titanium;

/** The app's metadata, as the app hands it to Titanium. */
public interface ITiAppInfo {
	String getDeployType();

	String getId();

	String getUrl();

	String getName();

	String getVersion();

	String getPublisher();

	String getDescription();

	String getCopyright();

	String getGUID();

	String getIcon();

	boolean isFullscreen();

	String getBuildType();
}
