package com.renvatro.android.smartpanicsNG.features.common.searchaddress.address

/**
 * The places offered for one search text.
 */
data class AutoCompleteResult(val predictions: MutableList<PlaceSuggestion>)
