/*
 * Searches addresses among the server's stored places and fetches one place's details, each
 * through one authorised GET and a callback. searchAddress downloads up to 1000 places and filters
 * them on the phone. fetchPlaceDetails asks the server for the rows whose placeId matches and
 * keeps the first. Both report null when the request fails or its JSON lacks the expected fields.
 */
package xf

import android.net.Uri

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.AutoCompleteResult
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.PlaceDetails
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.PlaceSuggestion

import network.HttpRequest

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import util.QueryBuilder
import utils.ApiConfig

/**
 * Address search over the server's places (table lugares: placeId, description, latitude,
 * longitude). The places whose description holds the typed text, in any case, are the suggestions;
 * a suggestion's placeId fetches its details. Callbacks run on the main thread with null when the
 * server could not be read.
 */
object AddressService {

    private const val PLACES_PATH = "/rest/search/lugares"

    fun searchAddress(query: String, callback: (AutoCompleteResult?) -> Unit) {
        // The typed query is not sent; filtering happens locally, so places beyond the first 1000
        // can never match.
        val url = ApiConfig.getBaseUrl() + PLACES_PATH + "?limit=1000" + QueryBuilder.build(false)
        HttpRequest(url, RenvaTroApplication.getInstance().getAwccToken()) { result, response ->
            callback(if (result) parseSuggestions(response, query) else null)
        }.execute()
    }

    fun fetchPlaceDetails(placeId: String, callback: (PlaceDetails?) -> Unit) {
        // The filter is the JSON array [{"property":"placeId","value":...}], built with JSONObject
        // so the id is quoted and escaped, then URI-encoded.
        val filter = JSONArray().put(JSONObject().put("property", "placeId").put("value", placeId))
        val url = ApiConfig.getBaseUrl() + PLACES_PATH + "?filter=" + Uri.encode(filter.toString()) + QueryBuilder.build(false)
        HttpRequest(url, RenvaTroApplication.getInstance().getAwccToken()) { result, response ->
            callback(if (result) parseDetails(response) else null)
        }.execute()
    }

    private fun parseSuggestions(response: String, query: String): AutoCompleteResult? {
        return try {
            val rows = JSONObject(response).getJSONArray("rows")
            val predictions = mutableListOf<PlaceSuggestion>()
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val description = row.getString("description")
                // The query is trimmed but the description is not; an empty or blank query, such
                // as "  ", matches every row.
                if (description.contains(query.trim(), ignoreCase = true)) {
                    // A row missing placeId or description throws JSONException, which drops the
                    // whole result, not just that row.
                    predictions.add(PlaceSuggestion(row.getString("placeId"), description))
                }
            }
            AutoCompleteResult(predictions)
        } catch (e: JSONException) {
            null
        }
    }

    private fun parseDetails(response: String): PlaceDetails? {
        return try {
            val rows = JSONObject(response).getJSONArray("rows")
            // No matching place yields null, the same as a failed request.
            if (rows.length() == 0) {
                null
            } else {
                // When several rows share the placeId, only the first is used.
                val row = rows.getJSONObject(0)
                PlaceDetails(row.getString("placeId"), row.getString("description"),
                    row.getDouble("latitude"), row.getDouble("longitude"))
            }
        } catch (e: JSONException) {
            null
        }
    }
}
