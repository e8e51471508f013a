/*
 * A fragment for searching addresses: typed text is sent to AddressService once typing pauses, and
 * the suggestions it returns fill a list. Tapping a suggestion looks up that place's details and
 * hands them to the listener registered through setListener. autoCompleteResult keeps the last
 * successful reply, and a click looks up the place id by its list position in that reply.
 * debounceJob is replaced on every edit and cancelled when the view is destroyed, so at most one
 * pending search exists at a time.
 */
package com.renvatro.android.smartpanicsNG.features.common.searchaddress

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment

import com.renvatro.android.AlertaDelta2.R
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.AutoCompleteResult
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.PlaceSuggestion

import app.address.AddressAdapter

import pe.PlaceDetailsListener

import xf.AddressService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchAddressActivity : Fragment() {

    companion object {
        private val TAG = SearchAddressActivity::class.java.simpleName
    }

    private lateinit var predictionsList: ListView
    private lateinit var inputAddress: AppCompatEditText
    private lateinit var adapter: AddressAdapter
    /**
     * Holds the last successful search reply. Item clicks read place ids from its predictions by
     * list position.
     */
    private var autoCompleteResult: AutoCompleteResult? = null
    private val predictions = mutableListOf<PlaceSuggestion>()
    private var currentText = ""
    private var searchedText = ""
    /**
     * Starts as an empty Job so the first keystroke has something to cancel before any search has
     * been launched.
     */
    private var debounceJob: Job = Job()
    private var listener: PlaceDetailsListener? = null

    private fun initViews(view: View) {
        predictionsList = view.findViewById(R.id.listPredictions)
        inputAddress = view.findViewById(R.id.inputAddress)

        predictionsList.dividerHeight = 1
        // Before any reply has arrived, autoCompleteResult is null and the lookup throws. The
        // exception is only logged and no details are fetched.
        predictionsList.setOnItemClickListener { _, _, position, _ ->
            try {
                val placeId =  autoCompleteResult!!.predictions[position].placeId
                fetchPlaceDetails(placeId)
            } catch (e :Exception) {
                Log.d(TAG, "Exception: ${e.message}" )
            }
        }

        inputAddress.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun afterTextChanged(text: Editable) {
                currentText = text.toString()
                // Each edit cancels the pending search, so typing "lima" quickly launches one
                // search for "lima" rather than four.
                debounceJob.cancel()

                // Blank text only cancels the pending search and leaves the previous suggestions
                // on screen.
                if (!currentText.isBlank()) {
                    // Search only once typing has paused for 500 ms
                    debounceJob = CoroutineScope(Dispatchers.Main).launch {
                        delay(500)
                        // Reads the property once the delay ends. Any later edit would have
                        // cancelled this job, so the value is the latest text.
                        searchAddress(currentText)
                    }
                }
            }
        })
    }

    private fun searchAddress(query: String) {
        AddressService.searchAddress(query) { result ->
            // A reply that comes after the screen was left has no views to fill.
            if (view == null) return@searchAddress
            if (result != null) {
                searchedText = query
                autoCompleteResult = result
                adapter.setPredictions(result.predictions)
            } else {
                Toast.makeText(requireContext(), R.string.connection_error_android, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun fetchPlaceDetails(placeId: String) {
        // Details reach the listener only when both the listener and the details are non-null.
        // Otherwise a toast is shown, but only while the fragment is still attached.
        AddressService.fetchPlaceDetails(placeId) { details ->
            if (listener != null && details != null) {
                listener!!.onPlaceDetails(details)
            } else if (isAdded) {
                Toast.makeText(requireContext(), R.string.connection_error_android, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Without a listener, every tapped suggestion ends in the error toast.
     */
    fun setListener(listener: PlaceDetailsListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.search_address, container, false)
        searchedText = ""
        initViews(view)

        // The adapter is built after initViews because predictionsList is assigned there. The
        // predictions list is handed to the adapter as its backing data.
        adapter = AddressAdapter(requireContext(), predictions, false)
        predictionsList.adapter = adapter

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Text typed just before leaving is not searched any more.
        debounceJob.cancel()
    }
}
