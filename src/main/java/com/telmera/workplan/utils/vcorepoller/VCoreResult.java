package com.telmera.workplan.utils.vcorepoller;

/**
 * Holds a single API result. This is an internal implementation detail and is kept
 * opaque to JavaScript.
 */
class VCoreResult {

    /**
     * The URL that was polled.
     */
    final String url;

    /**
     * The HTTP status code returned from the API.
     */
    final int statusCode;

    /**
     * The API response body.
     */
    final String response;

    /**
     * If an exception occurred, it is reported here.
     */
    final Exception exception;

    /**
     * exception is null when the body was read. A failure after the headers can still carry a
     * nonzero statusCode.
     */
    VCoreResult(
        final String url,
        final int statusCode,
        final String response,
        final Exception exception
    ) {
        this.url = url;
        this.statusCode = statusCode;
        this.response = response;
        this.exception = exception;
    }
}
