// Stand-in for Google Play Services (see README.md): not served on the registries here.
package com.google.android.gms.common.api;

/** A Play Services API that a client is built for. */
public final class Api {
}
