package com.lansazo.delfast.adapters;

/**
 * Type of FirstStepFragment's unused places adapter field; suggestions come from
 * PlaceAutocompleteAdapter.
 */
public class GooglePlacesAdapter {
}
