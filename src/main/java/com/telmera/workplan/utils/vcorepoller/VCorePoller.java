package com.telmera.workplan.utils.vcorepoller;

import com.telmera.workplan.utils.UtilsModule;

import java.util.HashMap;

import org.appcelerator.kroll.common.Log;

/**
 * VCorePoller periodically queries the VCore API on the Android native side and reports
 * each result to JavaScript.
 */
public class VCorePoller {

    /**
     * VCorePollerThread uses this same tag, so the logs of both classes read as one stream.
     */
    private static final String TAG = "com.telmera.workplan.utils";

    /**
     * Guards {@link #running} and {@link #vCorePollerThread}.
     * Used by startPolling, stopPolling and UpdateEmitter.
     */
    private final Object lock = new Object();

    /**
     * Whether a VCorePollerThread has been created.
     */
    private boolean running = false;

    /**
     * Holds the thread that polls VCore, if any.
     */
    private VCorePollerThread vCorePollerThread = null;

    /**
     * The UpdateEmitter that will always be passed to VCorePollerThread.start.
     */
    private final VCorePollerThread.Subscriber subscriber = new UpdateEmitter();

    /**
     * Call from JavaScript to start polling. Starting polling when polling is
     * already active causes a message to be logged.
     *
     * @param config specifies what kind of polling to do
     */
    public void startPolling(final VCorePollerConfig config) {
        synchronized (lock) {
            Log.d(TAG, "startPolling: " + config);
            if (running) {
                Log.i(TAG, "startPolling called when already polling");
                return;
            }

            // start launches the thread before running is set. Any early onResult waits on lock
            // until running is true, so the first result is not dropped.
            vCorePollerThread = VCorePollerThread.start(config, subscriber);
            running = true;
        }
    }

    /**
     * The opposite of {@link #startPolling(VCorePollerConfig)}.
     */
    public void stopPolling() {
        synchronized (lock) {
            Log.d(TAG, "stopPolling");
            if (!running) {
                Log.i(TAG, "stopPolling called when already stopped");
                return;
            }

            if (vCorePollerThread != null) {
                // stop only sets a flag and interrupts; it never waits. Calling it while holding
                // lock cannot deadlock with an onResult that is blocked on the same lock.
                vCorePollerThread.stop();
                vCorePollerThread = null;
            }
            running = false;
        }
    }

    /**
     * As there is only at most one VCorePollerThread at any point, we only need to
     * notify the one subscriber.
     */
    private class UpdateEmitter implements VCorePollerThread.Subscriber {

        @Override
        public void onResult(final VCoreResult result) {
            // The event is fired while the lock is held, so stopPolling waits for an in-flight
            // event. Once it returns, no further event is fired.
            synchronized (lock) {
                if (!running) {
                    Log.w(TAG, "handleApiResult called when not running");
                    return;
                }

                // The keys are string literals because they need to match
                // up with keys in the JavaScript.

                final HashMap<String, Object> evInfo = new HashMap<String, Object>();
                evInfo.put("url", result.url);
                evInfo.put("statusCode", result.statusCode);
                evInfo.put("response", result.response);
                // Null on success; otherwise class name and message, e.g.
                // "java.net.SocketTimeoutException: timeout".
                evInfo.put("error", result.exception != null
                    ? result.exception.getClass().getName() + ": " + result.exception.getMessage()
                    : null);
                UtilsModule.fireEventToJs(UtilsModule.VCORE_POLLER_RESULT, evInfo);
            }
        }

    }

}
