package com.telmera.okhttp3;

import java.io.IOException;

/**
 * Communicates responses from a call.
 * */
public interface Callback {
    /**
     * Called when the request could not be executed due to cancellation, a connectivity problem or
     * timeout.
     */
    void onFailure(Call call, IOException e);

    /**
     * Called when the HTTP response was returned by the remote server. Note that {@code response}
     * may still carry an unsuccessful HTTP status code.
     */
    void onResponse(Call call, Response response) throws IOException;

}
