/*
 * Holds the settings for one poller: the URL, the request timeout in milliseconds and the number
 * of HTTP clients. The constructor checks each value and throws IllegalArgumentException if one is
 * out of range, so any instance that exists already passed these checks. fromKrollDict builds a
 * config from a JavaScript dictionary.
 */
package com.telmera.workplan.utils.vcorepoller;

import java.net.MalformedURLException;
import java.net.URL;

import org.appcelerator.kroll.KrollDict;

public class VCorePollerConfig {

    /**
     * Specifies the URL to make requests to.
     */
    final String urlString;

    /**
     * Specifies the request timeout, in milliseconds
     */
    final int requestTimeout;

    /**
     * Specifies how many HTTP clients are created and used in turn.
     */
    final int httpSocketCount;

    public VCorePollerConfig(
        final String urlString,
        final int requestTimeout,
        final int httpSocketCount
    ) throws IllegalArgumentException {
        // Zero passes this check; OkHttp reads a call timeout of zero as no timeout.
        if (requestTimeout < 0) {
            throw new IllegalArgumentException("requestTimeout must be at least 0");
        }
        if (httpSocketCount < 1) {
            throw new IllegalArgumentException("httpSocketCount must be at least 1");
        }
        // The URL object is built only to check the string, and a MalformedURLException is
        // rethrown wrapped in an IllegalArgumentException. The string itself is what gets stored.
        try {
            new URL(urlString);
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        this.urlString = urlString;
        this.requestTimeout = requestTimeout;
        this.httpSocketCount = httpSocketCount;
    }

    /**
     * The keys must match the names the JavaScript side sends, and the values face the same checks
     * as the constructor.
     */
    public static VCorePollerConfig fromKrollDict(KrollDict jsConfig) throws IllegalArgumentException {
        return new VCorePollerConfig(
            jsConfig.getString("url"),
            jsConfig.getInt("requestTimeout"),
            jsConfig.getInt("httpSocketCount")
        );
    }

    @Override
    public String toString() {
        return "VCorePollerConfig{" +
            "urlString='" + urlString + '\'' +
            ", requestTimeout=" + requestTimeout +
            ", httpSocketCount=" + httpSocketCount +
            '}';
    }
}
