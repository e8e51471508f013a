/*
 * Shows a list of accounts fetched from the server for the account type passed in the fragment
 * arguments under "typeAcount". onViewCreated builds the request URL from the configured IP and
 * port plus an endpoint and filter chosen by that type, and records a matching serviceType code.
 * It then starts the request, binds the views and wires the retry button to repeat the same URL.
 * The request callback parses the JSON response into AccountsResponse and hands its rows, the
 * service type and the loading card to AccountsAdapter. On a failed request or a parse error it
 * shows the retry layout instead.
 */
package com.renvatro.android.smartpanicsNG.features.requestservice

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.renvatro.android.AlertaDelta2.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.domain.model.accounts.Account
import com.renvatro.android.smartpanicsNG.domain.model.accounts.AccountsResponse
import network.HttpRequest
import http.RequestCallback
import logging.DebugLogger
import sd.AccountsAdapter
import util.QueryBuilder

class RequesServiceSelectFragment : Fragment() {

    /**
     * Replaced by the parsed rows on each successful response, and that list is handed to the
     * adapter.
     */
    private var accounts: ArrayList<Account> = arrayListOf()
    private lateinit var viewLoading: CardView
    private lateinit var recyclerview: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var layoutRetry: RelativeLayout? = null
    private var buttonRetry: AppCompatButton? = null
    private val tag: String? = RequesServiceSelectFragment::class.java.simpleName
    /**
     * Stays 0 unless a type matches; 1 for fixes, 2 for mobiles, 3 for video. Other classes can
     * read it, but only this fragment sets it.
     */
    var serviceType: Int = 0
        private set


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(requireView(), savedInstanceState)
        Log.d(tag, "onCreate")
        // Null when there are no arguments or no such key. Kotlin's nullable equals then returns
        // false, so no branch below matches.
        val typeAccount =arguments?.getString("typeAcount");

        // The port goes right after the base URL, separated by a colon, before any endpoint
        // path.
        var port: String =RenvaTroApplication.getServerConfig().getPort().toString();
        var path:StringBuilder = StringBuilder()
        path.append(RenvaTroApplication.getServerConfig().getIp());
        path.append(":")
        path.append(port)

        // Endpoint, filter and service type depend on the requested account type
        if(typeAccount.equals("fixes", true)){
            path.append("/rest/search/cuentaByDealerAwcc?filter=");
            // The filter and sort values are JSON arrays of property objects, written straight
            // into the query string.
            path.append("[{\"property\":\"cue_nllaveul\",\"value\":\"1\"},{\"property\":\"_tip_nTipo:NOT\",\"value\":\"1,2,3,5\"}]");
            path.append("&sort=[{\"property\":\"cue_cnombre\",\"direction\":\"ASC\"}]");
            serviceType = 1;
        }
        if(typeAccount.equals("mobiles", true)){
            path.append("/Rest/search/vehicle?filter=");
            path.append("[{\"property\":\"tip_nTipo:NOTININT\",\"value\":\"3\"}]");
            serviceType = 2;
        }
        if(typeAccount.equals("video", true)){
            path.append("/rest/search/m_cuentas_video_links?page=1&start=0&limit=1000");
            serviceType = 3;
        }



        // Added in every case. For "video" it follows a query that already has a '?'. With no
        // match it follows the port directly.
        path.append(QueryBuilder.buildSuffix(false))
        loadAccounts(path.toString())
        bindViews(view)
        // Each retry reuses the URL string built above, since path is not changed after this
        // point.
        buttonRetry?.setOnClickListener { loadAccounts(path.toString()) }
    }

    /**
     * On the first call, made before bindViews, layoutRetry is still null, so the hide below only
     * takes effect on retries.
     */
    private fun loadAccounts(url:String) {
        layoutRetry?.visibility = View.GONE

        val request = HttpRequest(url, RenvaTroApplication.getInstance().awccToken, object : RequestCallback {
            override fun onResult(result: Boolean, response: String) {

                Log.d(tag, "result is: $result\nresponse is: $response")
                if (result) {
                    try {

                        val accountsResponse = Gson().fromJson(response, AccountsResponse::class.java)
                        // If rows is missing or is not an ArrayList, this cast throws, and the
                        // catch leads to the retry layout.
                        this@RequesServiceSelectFragment.accounts = accountsResponse.rows as ArrayList<Account>

                        val recycler = requireView().findViewById<RecyclerView>(R.id.rv_items_list)


                        recycler.adapter = AccountsAdapter(this@RequesServiceSelectFragment.accounts, requireContext(),serviceType, viewLoading)
                        viewLoading.visibility = View.GONE
                        // Returning here skips the retry reveal at the end of the callback.
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                // Reached when the request reports failure or when anything in the try block
                // threw.
                layoutRetry?.visibility = View.VISIBLE
            }
        })
        DebugLogger().log("$tag - Accounts URL: $url")

        request.execute()
    }

    /**
     * Stores the view references that loadAccounts and its callback use, and gives the list a
     * vertical LinearLayoutManager.
     */
    fun bindViews(view: View) {
        val btnCerrar: ImageView = view.findViewById(R.id.btnCerrar)
        viewLoading = view.findViewById(R.id.view_loading)
        recyclerview = view.findViewById(R.id.rv_items_list)
        layoutRetry =  view.findViewById(R.id.layoutReintentarDispositivos)
        buttonRetry =  view.findViewById(R.id.buttonReintentarDispositivos)
        linearLayoutManager = LinearLayoutManager(requireContext())
        recyclerview.layoutManager = linearLayoutManager

        // Closing removes this fragment by popping the parent back stack.
        btnCerrar.setOnClickListener { parentFragmentManager.popBackStack() }
    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.request_service_select, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
