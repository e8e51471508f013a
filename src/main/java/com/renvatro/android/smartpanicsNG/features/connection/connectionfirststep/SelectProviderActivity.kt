/*
 * An activity that shows providers passed in as a JSON array under itemsKey, together with an int
 * under paisKey, and filters them by the text typed. Picking a provider with a usable ip and port
 * returns it as JSON under providerKey with RESULT_OK and closes the screen. Any other provider
 * shows a snackbar instead. onCreate builds the adapter before setupViews, which attaches it to
 * the list and to the filter field.
 */
package com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import com.renvatro.android.AlertaDelta2.R

import logging.DebugLogger
import jb.Provider
import pc.ImageProviderAdapter
import pc.ProviderClickListener
import base.BaseActivity

class SelectProviderActivity: BaseActivity() {

    /**
     * The subclass captures the generic list type, so Gson builds Provider objects for the
     * elements rather than plain maps.
     */
    private class ProviderListTypeToken : TypeToken<List<Provider?>?>()

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var imageProviderAdapter: ImageProviderAdapter

    /**
     * Must run after imageProviderAdapter is assigned in onCreate, since it attaches that adapter
     * and the filter watcher calls it.
     */
    protected fun setupViews() {
        linearLayoutManager = LinearLayoutManager(this)
        recyclerView = findViewById(R.id.recyclerview)
        recyclerView.setLayoutManager(linearLayoutManager)
        recyclerView.setAdapter(imageProviderAdapter)

        val version: TextView = findViewById(R.id.tvAppVersion)
        version.text = getString(R.string.app_name) + " V24.08.09"

        findViewById<AppCompatEditText>(R.id.etFilter).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // The whole current text is passed on every edit, so deleting characters widens
                // the filter again.
                imageProviderAdapter.filter(editable.toString())
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.connection_select_provider_activity)

        // With no extras at all, the JSON is null.
        val itemsString = if (intent.getExtras() != null)
            intent.getExtras()!!.getString(ITEMS_KEY)
        else null

        // When extras exist but lack this key, getInt yields 0.
        val pais = if (intent.getExtras() != null)
            intent.getExtras()!!.getInt(PAIS_KEY)
        else null

        val providerList: List<Provider> =
            Gson().fromJson(itemsString, ProviderListTypeToken().type)

        imageProviderAdapter = ImageProviderAdapter(this, providerList, pais!!, object : ProviderClickListener {
            @SuppressLint("ResourceAsColor")
            override fun onProviderSelected(provider: Provider) {

                // Only a provider with a non-blank ip and a port other than 0 is returned. For
                // example, a provider with a valid ip but port 0 gets the snackbar.
                if (provider.ip != null && !provider.ip.isBlank() && provider.puerto !== 0) {
                    // Serialized back to JSON so the caller can decode it with Gson from the
                    // providerKey extra.
                    val json = Gson().toJson(provider)
                    val returnIntent = Intent()

                    DebugLogger().log("Prestador elegido : ${provider.nombre} | id : ${provider.id}")
                    returnIntent.putExtra(PROVIDER_KEY, json)
                    setResult(RESULT_OK, returnIntent)
                    finish()
                } else {
                    val snackbar: Snackbar = Snackbar.make(
                        recyclerView,
                        "El prestador seleccionado a\u00fan no tiene disponible este servicio. Por favor ponerse en contacto con apps@empresa.example",
                        Snackbar.LENGTH_LONG)

                    snackbar.setDuration(Snackbar.LENGTH_LONG);

                    DebugLogger().log("Prestador elegido : ${provider.nombre} | Servicio no disponible")
                    val snackTextView: TextView =snackbar.getView().findViewById(R.id.snackbar_text)
                    // The message can exceed the snackbar's default line limit, so up to 20 lines
                    // are allowed, with an error icon at the start.
                    snackTextView.maxLines = 20
                    snackTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_error_command, 0, 0, 0);
                    snackbar.show()
                }
            }
        })

        setupViews()
    }

    companion object {

        private val ITEMS_KEY = "extra_items"
        private val PROVIDER_KEY = "extra_provider"
        private val PAIS_KEY = "extra_pais"

        /**
         * These getters give callers the same key strings for building the request and reading the
         * result.
         */
        val itemsKey: String
            get() = ITEMS_KEY

        val paisKey: String
            get() = PAIS_KEY

        val providerKey: String
            get() = PROVIDER_KEY
    }
}
