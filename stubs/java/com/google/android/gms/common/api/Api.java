// Stand-in for Google Play services base (not served in any registry): names an API for
// GoogleApiClient.Builder.addApi; the stand-in client needs nothing from it.
package com.google.android.gms.common.api;

public final class Api {
}
