/*
 * Stand-in for Play services' ConnectionResult (play-services-basement): why a GoogleApiClient
 * failed to connect. Nothing connects here, so it carries nothing.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
