/*
 * One test walks Home's permission prompts in the order Home shows them on successive resumes:
 * notifications, then nearby devices (Bluetooth scan and connect), then battery optimisation. It
 * ends with the snackbar that sends a refused storage permission to the app's settings. Unlike the
 * other Home tests it grants nothing beforehand. It keeps the ActivityController, because each
 * further prompt appears on a resume once the previous one has been answered.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void homeAsksForNotificationsNearbyDevicesAndBatteryThenPointsToTheAppSettings() {
        HomeSession.login();
        // buildActivity with setup keeps the controller, so that pause().resume() can bring up the
        // following prompts.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RenvaTroApplication.getInstance(), HomeActivity.class)).setup();
        HomeActivity home = controller.get();
        // The first dialog after setup is the notifications prompt, and confirming it requests
        // exactly POST_NOTIFICATIONS.
        Dialog notifications = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.permissions_notifications), ((TextView) notifications.findViewById(R.id.label)).getText().toString());
        notifications.findViewById(R.id.btnConfirmDialog).performClick();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));

        // The next resume asks for the nearby devices; declining goes on to the battery.
        shadowOf(RenvaTroApplication.getInstance()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().resume();
        // Compares dialog identity, because the next prompt is a different Dialog object.
        AppRun.waitUntil("nearby dialog", () -> ShadowDialog.getLatestDialog() != notifications);
        Dialog nearby = ShadowDialog.getLatestDialog();
        // btnConfig requests both Bluetooth permissions. They stay ungranted, so the next resume
        // asks again.
        nearby.findViewById(R.id.btnConfig).performClick();
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        controller.pause().resume();
        AppRun.waitUntil("nearby again", () -> ShadowDialog.getLatestDialog() != nearby);
        // On the repeated prompt btnDone declines, which moves on to the battery prompt. The wait
        // checks the label text to be sure the latest dialog is that one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDone).performClick();
        AppRun.waitUntil("battery dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.label) != null
                && home.getString(R.string.permissions_battery).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.label)).getText().toString()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmDialog).performClick();
        // Confirming the battery prompt opens the system screen that asks to ignore battery
        // optimisations for the app.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(home).getNextStartedActivity().getAction());

        // A refused storage permission for the profile photo points to the app's settings.
        home.onRequestPermissionsResult(1987, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied storage result makes Home show a snackbar. Its action opens the app-details
        // settings screen with a package: URI naming this app.
        AppRun.waitUntil("snackbar", () -> home.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.renvatro.android.AlertaDelta2", settings.getDataString());
    }
}
