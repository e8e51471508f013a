/*
 * Builds the settings screen each time its view is created. Every entry row gets a click handler
 * that either replaces this fragment in its container through open() or starts a separate
 * activity. The SMS backup switch reads and writes the application's 0/1 setting directly. The
 * contacts list is rebuilt in onResume rather than in onCreateView, so it reflects changes made
 * while another screen was on top. showContacts relies on contactsLayout, which onCreateView sets
 * first.
 */
package com.renvatro.android.smartpanicsNG.features.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Contact;
import com.renvatro.android.smartpanicsNG.features.btbutton.ConfigurationActivity;
import com.renvatro.android.smartpanicsNG.features.btbutton.SelectActionBtActivity;
import com.renvatro.android.smartpanicsNG.features.btbutton.TestButtonActivity;
import com.renvatro.android.smartpanicsNG.features.btbutton.ValrtScanActivity;
import com.renvatro.android.smartpanicsNG.features.connection.ServerFragment;

import app.alerts.ContactItemView;

/**
 * The settings: the entries that open the server, security, suggest-a-client, language and
 * panic-button screens (each on top of this one, back returns here), the SMS backup of events
 * that can't reach the server, and the emergency contacts that alarms notify, as synced from the
 * server at login.
 */
public class SettingsFragment extends Fragment {

    /**
     * Set in onCreateView, then refilled on every resume and whenever a contact row reports a
     * result.
     */
    private LinearLayout contactsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        view.findViewById(R.id.llServer).setOnClickListener(v -> open(new ServerFragment()));
        view.findViewById(R.id.llSecurity).setOnClickListener(v -> open(new SeguridadFragment()));
        view.findViewById(R.id.llSuggestClient).setOnClickListener(v -> open(new SuggestClientFragment()));
        // Started with no extras, so ConfigLanguageActivity just closes after a choice instead of
        // going back through SplashActivity.
        view.findViewById(R.id.llLanguage).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), ConfigLanguageActivity.class)));
        view.findViewById(R.id.llFlicButton).setOnClickListener(v -> open(new ConfigurationActivity()));
        view.findViewById(R.id.llValrtButton).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), ValrtScanActivity.class)));
        view.findViewById(R.id.llButtonAction).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), SelectActionBtActivity.class)));
        view.findViewById(R.id.llTestButton).setOnClickListener(v -> open(new TestButtonActivity()));

        SwitchCompat smsBackup = view.findViewById(R.id.swSmsBackup);
        // The setting is stored as an int: only 1 shows the switch on, and any other value shows
        // it off.
        smsBackup.setChecked(RenvaTroApplication.getInstance().getSmsBackupEnabled() == 1);
        // Attached after setChecked so that restoring the stored state doesn't write it back. Each
        // later toggle is saved immediately as 1 or 0.
        smsBackup.setOnCheckedChangeListener((button, checked) ->
                RenvaTroApplication.getInstance().setSmsBackupEnabled(checked ? 1 : 0));

        contactsLayout = view.findViewById(R.id.llContacts);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from a screen opened through open() or from
        // the language activity.
        showContacts();
    }

    /**
     * The screen goes into this fragment's container, on the back stack.
     */
    private void open(Fragment fragment) {
        // getId() is the id of this fragment's container, so the new screen takes its place.
        // addToBackStack(null) lets back restore this fragment, which recreates its view and runs
        // onCreateView again.
        getParentFragmentManager().beginTransaction().replace(getId(), fragment).addToBackStack(null).commit();
    }

    private void showContacts() {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        contactsLayout.removeAllViews();
        for (Contact contact : RenvaTroApplication.getConfig().getContacts()) {
            // Whatever result a row reports, the whole list is redrawn from the config.
            // getContacts() must not return null, since a for-each over null throws.
            contactsLayout.addView(new ContactItemView(requireContext(), contact, result -> showContacts()));
        }
    }
}
