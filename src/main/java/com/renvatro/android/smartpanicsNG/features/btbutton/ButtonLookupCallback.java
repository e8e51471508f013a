/*
 * Handles the server's answer to findButtonByDevice, a lookup keyed by this phone's device id. If
 * the phone already has a button on record, that button is compared with the tapped device. A
 * match stores the button, its action and its id in Session and opens SelectActionBtActivity. A
 * mismatch shows a message and stops ValrtService. If the phone has no record, a second lookup by
 * the tapped device's address is sent through the same connector, and ButtonAssignCallback handles
 * its reply.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import android.content.Intent;
import android.widget.Toast;

import api.ValrtConnector;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import callback.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import session.Session;

class ButtonLookupCallback implements ResponseCallback {

    /**
     * The receiver gives access to the scanning activity. The connector is kept so the follow-up
     * lookup can reuse it.
     */
    final ConnectionStateReceiver receiver;
    final ValrtConnector connector;

    ButtonLookupCallback(ConnectionStateReceiver receiver, ValrtConnector connector) {
        this.receiver = receiver;
        this.connector = connector;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable error) {
        // Unlike the other outcomes, errors do not finish the activity, so the user can pick
        // another device from the list.
        receiver.activity.resetSelectedDevice();
        Toast.makeText(receiver.activity, receiver.activity.getString(R.string.no_device_android), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(receiver.activity, ValrtService.class);
        receiver.activity.stopService(intent);
    }


    @Override
    public void onSuccess(Object response) {
        try {
            // Any failure in this block falls through to the catch at the bottom. That includes
            // bad JSON, a missing field, a non-String response, a port that is not an integer and
            // a null selectedDevice.
            JSONObject jsonResults = new JSONObject((String) response);
            if (jsonResults.getInt("total") > 0) {
                JSONArray jsonArray  = jsonResults.getJSONArray("rows");
                JSONObject jsonObject  = (JSONObject) jsonArray.get(0);
                 // The stored srb_button_uuid must equal the tapped device's Bluetooth address
                 // string exactly. The comparison is case-sensitive.
                 if(jsonObject.getString("srb_button_uuid").equals(receiver.activity.selectedDevice.getAddress())){

                     String action     = jsonObject.getString("srb_action");
                     String id         = jsonObject.getString("Id");

                     Session.setButtonPaired(true);
                     Session.setButtonAddress(receiver.activity.selectedDevice.getAddress());
                     Session.setButtonName(receiver.activity.selectedDevice.getName());
                     Session.setAction(action);
                     Session.setButtonId(id);
                     receiver.activity.stateText.setText(receiver.activity.getResources().getString(R.string.bt_btn_success_scan));

                     Intent intent = new Intent(receiver.activity, SelectActionBtActivity.class);
                     receiver.activity.startActivity(intent);

                 }else{

                     receiver.activity.resetSelectedDevice();
                     Toast.makeText(receiver.activity,receiver.activity.getString(R.string.bt_exist_device), Toast.LENGTH_SHORT).show();
                     Intent intent = new Intent(receiver.activity, ValrtService.class);
                     receiver.activity.stopService(intent);
                 }
                // finish() runs for both a match and a mismatch. It does not run when total is 0,
                // because the activity must stay alive for ButtonAssignCallback.
                receiver.activity.finish();
            } else {
                // The follow-up lookup is keyed by the tapped device's address. A port string that
                // is not numeric throws NumberFormatException here, and the catch below handles
                // it.
                connector.findButtonByAddress(new ButtonAssignCallback(this),RenvaTroApplication.getServerConfig().getIp(), Integer.parseInt(RenvaTroApplication.getServerConfig().getPort()), receiver.activity.selectedDevice.getAddress(),"");
            }
        } catch (Exception e) {
            // As in onError, the activity is left open after the service is stopped.
            receiver.activity.resetSelectedDevice();
            Toast.makeText(receiver.activity, receiver.activity.getString(R.string.no_device_android), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(receiver.activity, ValrtService.class);
            receiver.activity.stopService(intent);
        }
    }
}
