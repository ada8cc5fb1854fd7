// Stand-in for the Titanium SDK (see README.md): only what this project calls, no JavaScript engine.
package org.appcelerator.titanium;

/** Binary data handed to or from JavaScript. */
public class TiBlob {
	private final byte[] data;

	private TiBlob(byte[] data) {
		this.data = data;
	}

	public static TiBlob blobFromData(byte[] data) {
		return new TiBlob(data);
	}

	public byte[] getBytes() {
		return data;
	}
}
