/*
 * Gives page JavaScript in a web view two methods: sendMessage passes its string to the Titanium
 * view proxy as a "messageFromWebApp" event under the key "message", and sendToWebApp only logs
 * its argument.
 */
package com.telmera.workplan.webview;

import android.util.Log;
import android.webkit.JavascriptInterface;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.TiViewProxy;

public class Bridge {

    private TiViewProxy proxy;

    public Bridge(TiViewProxy _proxy) {
        this.proxy = _proxy;
    }

    @JavascriptInterface
    public void sendMessage(String _message) {
        KrollDict payload = new KrollDict();
        payload.put("message", _message);

        this.proxy.fireEvent("messageFromWebApp", payload);
    }

    @JavascriptInterface
    public void sendToWebApp(final String _message) {
        Log.d("Bridge", _message);
    }

}
