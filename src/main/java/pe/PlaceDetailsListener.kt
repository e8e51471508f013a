package pe

import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.PlaceDetails

/**
 * Hears of the place picked in the address search.
 */
interface PlaceDetailsListener {
    fun onPlaceDetails(details: PlaceDetails)
}
