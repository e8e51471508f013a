package com.renvatro.android.smartpanicsNG.features.common.searchaddress.address

/**
 * One place offered for the typed text: the id that fetches its details and the text shown.
 */
data class PlaceSuggestion(val placeId: String, val description: String)
