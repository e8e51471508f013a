/*
 * Settings screen for the lock switch (scBiometria) and for choosing which events require it: app
 * start, alarm start, alarm restore and configuration. onCreateView inflates the binding and binds
 * the views. onResume checks the keyguard; with a secure lock screen it loads the stored flags
 * into the switches and ties the four event switches' enabled state to the lock switch. Otherwise
 * it clears and disables the switches and hides Accept. Accept runs saveSettings, which turns the
 * checked switches into 0/1 flags, logs events, stores the lock state and flags through the
 * application object and pops back.
 */
package com.renvatro.android.smartpanicsNG.features.settings

import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import databinding.FragmentSecurityBinding
import logging.DebugLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SeguridadFragment : Fragment() {

    private lateinit var binding: FragmentSecurityBinding

    private lateinit var scBiometria: SwitchCompat
    private lateinit var checkAppStarts: SwitchCompat
    private lateinit var checkAlarmStarts: SwitchCompat
    private lateinit var checkAlarmRestoration: SwitchCompat
    private lateinit var checkConfiguration: SwitchCompat
    private lateinit var btnCerrar: ImageView
    private lateinit var btnAccept: CardView
    /**
     * Rebuilt on every save from the labels of the checked event switches; logPinStatus reads it.
     */
    private var selectedOptions: MutableList<String> = ArrayList()

    /**
     * Covers only the four event switches; scBiometria's own enabled state is set in onResume.
     */
    private fun setSwitchesEnabled(enabled: Boolean) {
        checkAppStarts.isEnabled = enabled
        checkAlarmStarts.isEnabled = enabled
        checkAlarmRestoration.isEnabled = enabled
        checkConfiguration.isEnabled = enabled
    }


    private fun bindViews(view: View) {
        btnAccept = binding.btnAccept
        btnCerrar = binding.btnCerrar
        checkAppStarts = binding.checkApplicationStarts
        checkAlarmStarts = binding.checkAlarmStarts
        checkAlarmRestoration = binding.checkAlarmRestoration
        checkConfiguration = binding.checkConfiguration
        scBiometria = binding.scBiometria


        btnCerrar.setOnClickListener { parentFragmentManager.popBackStack() }
        btnAccept.setOnClickListener { saveSettings() }

    }

    /**
     * Joins the labels with ", " before each one after the first. For example, with app start and
     * config checked it logs "PIN enabled for app start, config".
     */
    private fun logPinStatus() {
        var message: String
        if (selectedOptions.size > 0) {
            message = "PIN enabled for "
            for (i in selectedOptions.indices) {
                if (i > 0) {
                    message += ", "
                }
                message += selectedOptions[i]
            }
        } else {
            message = "PIN no option enabled"
        }

        // The 14-character stamp is split into its first 8 characters (year, month, day) and its
        // last 6 (hour, minute, second). Locale.US keeps the digits ASCII.
        val defaultDate = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()).toString()
        DebugLogger().logEvent(message, defaultDate.substring(0, 8), defaultDate.substring(8, 14), "", "", "")
    }

    private fun saveSettings() {
        var AppStart = 0
        var AlarmStart = 0
        var AlarmRestore = 0
        var configuration = 0

        // A fresh list, so labels from an earlier save do not carry over.
        selectedOptions = ArrayList()

        if (checkAppStarts.isChecked) {
            selectedOptions.add("app start")
            AppStart = 1
        }
        if (checkAlarmStarts.isChecked) {
            selectedOptions.add("alarm start")
            AlarmStart = 1
        }
        if (checkAlarmRestoration.isChecked) {
            selectedOptions.add("alarm restore")
            AlarmRestore = 1
        }
        if (checkConfiguration.isChecked) {
            selectedOptions.add("config")
            configuration = 1
        }


        val defaultDate = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()).toString()

        // The per-event PIN summary is logged only when the lock is switched on.
        if (scBiometria.isChecked) {
            DebugLogger().logEvent("User set BIOMETRIC AUTHENTICATION", defaultDate.substring(0, 8), defaultDate.substring(8, 14), "", "", "")
            logPinStatus()
        } else {
            DebugLogger().logEvent("User deleted BIOMETRIC AUTHENTICATION", defaultDate.substring(0, 8), defaultDate.substring(8, 14), "", "", "")
        }

        // Only the first argument comes from this screen; the rest are read back from the current
        // config and saved unchanged. The Boolean becomes "true" or "false", matching the "true"
        // check in onResume.
        RenvaTroApplication.getInstance().saveConfiguration(scBiometria.isChecked.toString(), RenvaTroApplication.getConfig().getTimer(), RenvaTroApplication.getConfig().getBackground(), RenvaTroApplication.getConfig().getSound(), RenvaTroApplication.getConfig().getSosOnPowerButton(), RenvaTroApplication.getConfig().getRepeatSound())
        // The four flags are saved even when the lock switch is off.
        RenvaTroApplication.getInstance().saveSecurityCounters(AppStart, AlarmStart, AlarmRestore, configuration)

        parentFragmentManager.popBackStack()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d(SeguridadFragment::class.java.simpleName, "onCreate")
        binding = FragmentSecurityBinding.inflate(inflater, container, false)
        bindViews(binding.root)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onResume() {
        super.onResume()

        val isDeviceSecured = DeviceSecurityChecker.isDeviceSecured(requireContext())
        if (isDeviceSecured) {

            scBiometria.isEnabled = true
            btnAccept.visibility = View.VISIBLE

            // A stored value counts as on only when it is exactly 1.
            checkAppStarts.isChecked = RenvaTroApplication.getInstance().getAppStarts() == 1
            checkAlarmStarts.isChecked = RenvaTroApplication.getInstance().getAlarmStarts() == 1
            checkAlarmRestoration.isChecked = RenvaTroApplication.getInstance().getAlarmRestorations() == 1
            checkConfiguration.isChecked = RenvaTroApplication.getInstance().getConfigurationCount() == 1

            // For any value other than "true", this block leaves the lock switch and the event
            // switches' enabled state unchanged.
            if (RenvaTroApplication.getConfig().getPin() != null) {

                if (RenvaTroApplication.getConfig().getPin() == "true") {

                    scBiometria.isChecked = true
                    setSwitchesEnabled(true)
                }
            }

            // Registered after the stored state is applied. From then on, toggling the lock switch
            // enables or disables the event switches.
            scBiometria.setOnCheckedChangeListener { _, isChecked ->
                setSwitchesEnabled(isChecked)
            }

        } else {
            // Accept is hidden in this branch, so nothing can be saved, and the stored values are
            // left untouched.
            scBiometria.isChecked = false
            scBiometria.isEnabled = false
            btnAccept.visibility = View.GONE

            checkAppStarts.isChecked = false
            checkAlarmStarts.isChecked = false
            checkAlarmRestoration.isChecked = false
            checkConfiguration.isChecked = false

        }

    }

    companion object DeviceSecurityChecker {
        // True only when the device has a secure lock screen (PIN, pattern, password or biometrics)
        fun isDeviceSecured(context: Context): Boolean {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // isKeyguardSecure is consulted only after isDeviceSecure holds, so both must be true.
            return if (keyguardManager.isDeviceSecure) {
                keyguardManager.isKeyguardSecure
            } else {
                false
            }
        }
    }
}
