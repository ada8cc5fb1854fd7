package com.telmera.workplan.bluetooth;

import java.util.HashMap;

/**
 * This interface provides the functions needed to send data back to the JavaScript Titanium code.
 *
 */
public interface JsBridge
{
    /**
     * Creates an event to be sent back to Titanium.
     * @param eventName The name of the event to be fired back to titanium.
     * @param object The object containing data to be sent back to the js.
     * @return Returns true upon success.
     */
    boolean fireEventToJs(String eventName, Object object);

    /**
     * Creates an event to be sent back to Titanium.
     * @param eventName The name of the event to be fired back to titanium.
     * @param object The HashMap containing data to be sent back to the js.
     * @return Returns true upon success.
     */
    boolean fireEventToJs(String eventName, HashMap object);

	/**
	 * Connection state hooks. The module fires a connectionStateChanged event for each, carrying a
	 * fixed state string.
	 */
	void notifyConnectionClosed();

	void notifyConnectionOpen();

	void notifyConnectionConnecting();
}
