package com.renvatro.android.smartpanicsNG.features.common.searchaddress.address

/**
 * A chosen place: its address and where it is.
 */
data class PlaceDetails(val placeId: String, val description: String, val latitude: Double, val longitude: Double)
