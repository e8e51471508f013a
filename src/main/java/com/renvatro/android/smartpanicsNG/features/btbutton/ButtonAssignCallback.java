/*
 * Handles the server's answer to a lookup of the tapped button by its Bluetooth address.
 * ButtonLookupCallback issues that lookup only when this phone has no button on record. If the
 * button is free or already tied to this phone, it is stored in Session and SelectActionBtActivity
 * opens. Otherwise the user sees a message, ValrtService is stopped and the scan screen closes.
 * The activity is reached only through lookupCallback.receiver.activity, so that chain and its
 * selectedDevice must still be set when the reply arrives.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import android.content.Intent;
import android.widget.Toast;

import com.renvatro.android.AlertaDelta2.R;

import callback.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.Session;

import utils.AppUtils;

class ButtonAssignCallback implements ResponseCallback {

    /**
     * The lookup callback that created this one; it is kept only to reach the receiver and,
     * through it, the scanning activity.
     */
    final ButtonLookupCallback lookupCallback;

    ButtonAssignCallback(ButtonLookupCallback lookupCallback) {
        this.lookupCallback = lookupCallback;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable error) {
        // A failed request is treated like a reply for a device that is not a button. The
        // bt_not_button message is shown, ValrtService (started when the device was tapped) is
        // stopped and the scan screen closes.
        lookupCallback.receiver.activity.resetSelectedDevice();
        Toast.makeText(lookupCallback.receiver.activity, lookupCallback.receiver.activity.getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(lookupCallback.receiver.activity, ValrtService.class);
        lookupCallback.receiver.activity.stopService(intent);
        lookupCallback.receiver.activity.finish();
    }

    @Override
    public void onSuccess(Object response) {
        // jsonResults stays null when parsing fails, which makes the second try block skip its
        // checks and leaves assigned false.
        JSONObject jsonResults = null;
        boolean assigned = false;

        try {
            jsonResults = new JSONObject((String) response);
        } catch (JSONException e) {
            // finish() does not return from this method. Because assigned is still false, the
            // final else branch also runs, so a second toast (bt_already_exist) is shown and the
            // service is stopped again.
            e.printStackTrace();
            Toast.makeText(lookupCallback.receiver.activity, lookupCallback.receiver.activity.getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
            lookupCallback.receiver.activity.finish();
            Intent intent = new Intent(lookupCallback.receiver.activity, ValrtService.class);
            lookupCallback.receiver.activity.stopService(intent);
        }

        try {
            if (jsonResults != null) {
                // Only the first row is checked. An empty srb_spimei (a free button) or this
                // phone's device id counts as assigned; another phone's id does not.
                if (jsonResults.getInt("total") > 0) {

                    JSONArray jsonArray  = jsonResults.getJSONArray("rows");
                    // Only the first row is read. A missing "rows" array or an empty one throws
                    // JSONException, which is handled by the catch below.
                    JSONObject jsonObject  = (JSONObject) jsonArray.get(0);

                    String spimei = jsonObject.getString("srb_spimei");

                    if (spimei == null || spimei.equals("")) {
                        assigned = true;
                    } else if (spimei.equals(AppUtils.getDeviceId(lookupCallback.receiver.activity))) {
                        assigned = true;
                    } else {
                        // Here the button belongs to another phone. The service is stopped now,
                        // and the final else branch then shows bt_already_exist and finishes the
                        // activity.
                        Intent intent = new Intent(lookupCallback.receiver.activity, ValrtService.class);
                        lookupCallback.receiver.activity.stopService(intent);
                    }
                } else {
                    // The button is not assigned to any device yet
                    assigned = true;
                }
            }
        } catch (JSONException e) {
            // A missing or mistyped field lands here. As with a parse failure, assigned stays
            // false, so the final else branch runs afterwards as well.
            Intent intent = new Intent(lookupCallback.receiver.activity, ValrtService.class);
            lookupCallback.receiver.activity.stopService(intent);
            e.printStackTrace();
            Toast.makeText(lookupCallback.receiver.activity, lookupCallback.receiver.activity.getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
            lookupCallback.receiver.activity.finish();
        }

        // Example: with total 1 and srb_spimei equal to this phone's id, or with total 0, the
        // button is stored and the action screen opens. With another phone's id, the else branch
        // runs.
        if (assigned) {
            // Only the paired flag, address and name are recorded. Unlike the device-id path in
            // ButtonLookupCallback, no action or button id is set, since this reply is not read
            // for them.
            Session.setButtonPaired(true);
            Session.setButtonAddress(lookupCallback.receiver.activity.selectedDevice.getAddress());
            Session.setButtonName(lookupCallback.receiver.activity.selectedDevice.getName());
            lookupCallback.receiver.activity.stateText.setText(lookupCallback.receiver.activity.getResources().getString(R.string.bt_btn_success_scan));

            Intent intent = new Intent(lookupCallback.receiver.activity, SelectActionBtActivity.class);
            lookupCallback.receiver.activity.startActivity(intent);
            // The scan screen is finished after the new screen starts, so Back does not return to
            // the scan.
            lookupCallback.receiver.activity.finish();
        } else {
            lookupCallback.receiver.activity.resetSelectedDevice();
            Toast.makeText(lookupCallback.receiver.activity, lookupCallback.receiver.activity.getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(lookupCallback.receiver.activity, ValrtService.class);
            lookupCallback.receiver.activity.stopService(intent);
            lookupCallback.receiver.activity.finish();
        }
    }

}
