// Stand-in for Google Play services base (not served in any registry): a result with a status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
