// Stand-in for Google Play Services (see README.md): not served on the registries here.
package com.google.android.gms.common;

/** Why a connection to Play Services failed. */
public class ConnectionResult {
}
