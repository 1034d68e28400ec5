// Stand-in for Google Play services (the host program on the phone), not the real library.
package com.google.android.gms.common.api;

/** Names a service that a GoogleApiClient connects to, e.g. LocationServices.API. */
public final class Api {
    public Api() {
    }
}
