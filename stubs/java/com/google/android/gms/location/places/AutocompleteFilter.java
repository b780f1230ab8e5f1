// Stand-in for Google Play places (not served in any registry): the stand-in GeoDataApi applies no
// filter.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
}
