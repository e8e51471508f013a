package com.renvatro.android.smartpanicsNG.features.connection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.login.model.LoginResponse;

import usecase.LoginRequestExecutor;

import request.LoginCredentials;

import logging.DebugLogger;

import scheduler.SchedulerProvider;

import tasks.GeofenceSyncTask;
import tasks.ContactSyncTask;
import tasks.PushTokenUploadTask;

import base.BaseActivity;

import callback.ResponseCallback;

import api.ApiClientFactory;

/**
 * Shows the current connection data and tests a login with the stored name and phone.
 */
public class ServerFragment extends Fragment {

    static final String TAG = ServerFragment.class.getSimpleName();
    private TextView ipLabel;
    private TextView portLabel;
    private TextView nameLabel;
    private TextView phoneLabel;
    private RelativeLayout loadingView;

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    private void onCloseClicked(View view) {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Both callbacks hide the loading view only if it is showing.
     */
    private void testConnection() {
        this.showLoading();
        ResponseCallback<LoginResponse> callback = new ResponseCallback<LoginResponse>() {

            @Override
            public void onSuccess(LoginResponse loginResponse) {
                // The answer of a test whose screen was closed meanwhile is left unused.
                if (!isAdded()) {
                    return;
                }
                if (loadingView.isShown()) {
                    hideLoading();
                }

                // No SmartPanic means no account. The user is logged out, then all app data is
                // cleared, then a non-cancelable dialog appears whose accept button sends the NAK
                // broadcast.
                if (loginResponse.getSmartPanic() == null) {
                    new DebugLogger().log(getResources().getString(R.string.no_account));
                    Toast.makeText(requireContext(), getResources().getString(R.string.no_account), Toast.LENGTH_LONG).show();
                    ((BaseActivity) getActivity()).logout();
                    RenvaTroApplication.getInstance().clearAllApplicationData();
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setMessage(R.string.nak_message);
                    builder.setCancelable(false).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent("com.renvatro.android.AlertaDelta2.NAK_BROADCAST");
                            requireActivity().sendBroadcast(intent);
                        }
                    });
                    // If the dialog cannot be shown, the failure is only logged. Logout and
                    // clearing have already happened.
                    try {
                        Dialog alertDialog = builder.create();
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The response is stored first so that tracking and the contact, config and
                    // alarm syncs use the new login.
                    RenvaTroApplication.getInstance().setLoginResponse(loginResponse, false);
                    RenvaTroApplication.getInstance().updateTrackingService();
                    new ContactSyncTask().start(null);
                    new PushTokenUploadTask().start(null);
                    new GeofenceSyncTask().start(null);
                    Toast.makeText(requireContext(), getResources().getString(R.string.login_ok), Toast.LENGTH_LONG).show();
                    getParentFragmentManager().popBackStack();
                }
            }

            @Override
            public void onError(Throwable error) {
                if (!isAdded()) {
                    return;
                }
                if (loadingView.isShown()) {
                    hideLoading();
                }
                // A single attempt with no retry.
                new DebugLogger().log("Unable to connect to the server, contact your provider.");
                Toast.makeText(requireContext(), getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {
            }
        };

        LoginRequestExecutor executor = new LoginRequestExecutor(ApiClientFactory.getInstance(), SchedulerProvider.getInstance());
        // Credentials come from stored connection data, not from the labels shown on screen.
        executor.setCredentials(new LoginCredentials(RenvaTroApplication.getServerConfig().getName(), RenvaTroApplication.getServerConfig().getPhone()));
        executor.execute(callback);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    protected void bindViews(View rootView) {
        ipLabel = rootView.findViewById(R.id.labelIp);
        portLabel = rootView.findViewById(R.id.labelPuerto);
        nameLabel = rootView.findViewById(R.id.labelName);
        phoneLabel = rootView.findViewById(R.id.labelTelefono);
        loadingView = rootView.findViewById(R.id.view_loading);
        ImageView closeButton = rootView.findViewById(R.id.btnCerrar);

        // The labels are filled only when an address exists. Otherwise they keep their layout
        // defaults.
        if (RenvaTroApplication.getServerConfig().getIp() != null) {
            ipLabel.setText("IP: " + RenvaTroApplication.getServerConfig().getIp());
            portLabel.setText(getString(R.string.port_ios) + ": " + RenvaTroApplication.getServerConfig().getPort());
            nameLabel.setText(getString(R.string.name_android) + ": " + RenvaTroApplication.getServerConfig().getName());
            phoneLabel.setText(getString(R.string.phone_number_ios) + ": " + RenvaTroApplication.getServerConfig().getPhone());
        }

        CardView testButton = rootView.findViewById(R.id.buttonTest);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testConnection();
            }
        });

        closeButton.setOnClickListener(this::onCloseClicked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        View v = inflater.inflate(R.layout.connection_server_configure_fragment, container, false);
        this.bindViews(v);
        return v;
    }
}
