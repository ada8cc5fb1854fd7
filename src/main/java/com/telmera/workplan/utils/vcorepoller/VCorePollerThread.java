package com.telmera.workplan.utils.vcorepoller;

import com.telmera.okhttp3.Call;
import com.telmera.okhttp3.ConnectionPool;
import com.telmera.okhttp3.OkHttpClient;
import com.telmera.okhttp3.Request;
import com.telmera.okhttp3.Response;
import com.telmera.okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.common.Log;

/**
 * Runs in a separate thread and polls the specified VCore API to obtain the latest data.
 */
class VCorePollerThread {

    private static final String TAG = "com.telmera.workplan.utils";

    /**
     * Used only to number thread names, e.g. VCorePollerThread-0, VCorePollerThread-1.
     */
    private static int nextThreadNumber = 0;

    private final VCorePollerConfig config;
    private final Subscriber subscriber;

    /**
     * Set to true by calling {@link #stop()} from any thread.
     */
    private volatile boolean stopRequested = false;

    /**
     * Holds the thread that does the work.
     */
    private final Thread thread;

    /**
     * The HTTP clients used for the requests, in a round-robin manner.
     */
    private final List<OkHttpClient> httpClients;

    /**
     * The next HTTP client to use.
     */
    private int nextHttpClientIndex = 0;

    /**
     * Receives the API results as they come in.
     */
    interface Subscriber {
        void onResult(VCoreResult result);
    }

    /**
     * Called only by {@link #start(VCorePollerConfig, Subscriber)}.
     */
    private VCorePollerThread(final VCorePollerConfig config, final Subscriber subscriber) {
        this.config = config;
        this.subscriber = subscriber;

        final int clientCount = config.httpSocketCount;
        httpClients = new ArrayList<OkHttpClient>(clientCount);
        for (int i = 0; i < clientCount; i++) {
            // Each client has its own pool, so requests spread over up to httpSocketCount sockets.
            // Connection failures are reported rather than retried, and callTimeout bounds the
            // whole call, including reading the body.
            httpClients.add(new OkHttpClient.Builder()
                // Each client keeps at most one idle connection.
                .connectionPool(new ConnectionPool(1, 30, TimeUnit.SECONDS))
                .callTimeout(config.requestTimeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build()
            );
        }

        // Just to give the threads different names for debugging:
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                pollLoop();
            }
        }, VCorePollerThread.class.getSimpleName() + "-" + (nextThreadNumber++));
        // The thread runs before the constructor returns, so the subscriber can be called before
        // start hands back this object.
        thread.start();

        Log.d(TAG, "Started polling");
    }

    /**
     * Starts a new polling thread.
     */
    static VCorePollerThread start(final VCorePollerConfig config,
                                    final Subscriber subscriber) {
        return new VCorePollerThread(config, subscriber);
    }

    /**
     * Stops the thread as soon as possible, including in the middle of an HTTP request.
     */
    void stop() {
        stopRequested = true;
        // stopRequested is volatile, so the loop sees it. The interrupt wakes the one-second
        // sleep.
        thread.interrupt();
    }

    /**
     * The method that does all the work in the thread.<p>
     *
     * Repeatedly query VCore for updates.
     */
    private void pollLoop() {

        while (!stopRequested) {
            Log.d(TAG, "Polling for new result");

            final VCoreResult result = makeVCoreRequest();
            // Checked again so that a request finishing after stop is discarded, not delivered.
            if (stopRequested) {
                Log.d(TAG, "Stopped mid-request");
                break;
            }
            subscriber.onResult(result);

            // SocketTimeoutException and OkHttp's call timeout are both InterruptedIOException, so
            // either one triggers an immediate retry.
            if (result.exception instanceof InterruptedIOException) {
                // A timed-out request surfaces as InterruptedIOException; poll again
                // right away instead of waiting.

            } else {

                // The pause follows each result, so one cycle is the request time plus 1000 ms.
                try {
                    // Poll at a fixed rate.
                    Thread.sleep(1000);

                } catch (final InterruptedException e) {
                    // Interruption means that "stop()" has been called, so we'll go around the
                    // loop again, which ends it.
                    Log.d(TAG, "Interrupted");
                }

            }

        }

        // Drain all HTTP connection pools, to try to ensure no hanging sockets.

        for (OkHttpClient client : httpClients) {
            // Runs on the poll thread after the loop ends, closing idle pooled sockets.
            client.connectionPool().evictAll();
        }

        Log.i(TAG, "Polling finished");

    }

    /**
     * Makes a single request to the API, and either obtains the API result or the IOException.
     * Never returns null.
     *
     * @return non-null {@link VCoreResult}
     */
    private VCoreResult makeVCoreRequest() {
        // Round-robin the HTTP clients to use:
        final int clientIndex = nextHttpClientIndex;
        // With 3 clients the indices go 0, 1, 2, 0 and so on. Only the poll thread touches this
        // field, so it needs no lock.
        nextHttpClientIndex = (nextHttpClientIndex + 1) % httpClients.size();
        final OkHttpClient thisHttpClient = httpClients.get(clientIndex);

        final Request request = new Request.Builder()
            .url(config.urlString)
            .build();

        final Call newCall = thisHttpClient.newCall(request);
        // Stays 0 when no HTTP response arrived.
        int statusCode = 0;
        String response = "";
        IOException callException = null;
        try {
            // A non-2xx status is not an exception; it is reported with its code and body.
            final Response httpResponse = newCall.execute();
            statusCode = httpResponse.code();
            final ResponseBody responseBody = httpResponse.body();
            if (responseBody != null) {
                // Reads the whole body into memory and closes it. If this throws, statusCode is
                // already set.
                response = responseBody.string();
            } else {
                Log.w(TAG, "Response body is null");
            }
        } catch (final IOException e) {
            Log.e(TAG, "Error in VCore request", e);
            callException = e;
        }

        return new VCoreResult(config.urlString, statusCode, response, callException);
    }

}
