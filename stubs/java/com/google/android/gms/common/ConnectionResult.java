// Stand-in for Google Play services base (not served in any registry): the stand-in GoogleApiClient
// never fails to connect, so this only carries an error code.
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
