package com.telmera.okhttp3;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Interface used to authenticate requests.
 * */
public interface Authenticator {
    /**
     * An Authenticator that never answers a challenge.
     */
    Authenticator NONE = new Authenticator() {
        // Returning null declines every challenge, so a request that gets a challenge is not
        // retried with credentials.
        @Override
        public Request authenticate(@Nullable Route route, Response response) {
            return null;
        }
    };

    /**
     * Returns a request that includes a credential to satisfy an authentication challenge in {@code
     * response}. Returns null if the challenge cannot be satisfied.
     *
     * <p>The {@code route} parameter is the route used to attempt the connection and may be null.
     */
    @Nullable
    Request authenticate(@Nullable Route route, Response response) throws IOException;


}
