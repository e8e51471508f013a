/*
 * Tests the suggest-a-client form opened from the settings. Submitting with the phone field empty
 * shows a toast and sends no mail. Filling all four fields sends a mail row through the server,
 * with the text HTML-escaped, then closes the form back to the settings. A second submission
 * closes the form before the server answers, and the mail must still arrive.
 */
package com.renvatro.android.smartpanicsNG.features.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class SuggestClientFragmentTest {

    /**
     * Returns the first mail row whose JSON text contains the given text, or null when none does.
     */
    private static JSONObject mailTo(String text) throws Exception {
        JSONArray mails = HomeSession.rows("SmartMailProgram");
        for (int i = 0; i < mails.length(); i++) {
            if (mails.getJSONObject(i).toString().contains(text)) {
                return mails.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void theFourFieldsAreMailedThroughTheServerThenTheFormCloses() throws Exception {
        HomeActivity home = SettingsScreen.openHome();
        SettingsScreen.openSettings(home);
        SettingsScreen.click(home, R.id.llSuggestClient);
        AppRun.waitUntil("suggest form", () -> SettingsScreen.shown(home, SuggestClientFragment.class));

        ((EditText) home.findViewById(R.id.inputName)).setText("Rosa");
        ((EditText) home.findViewById(R.id.inputSurname)).setText("Benitez <Sur>");
        ((EditText) home.findViewById(R.id.inputMail)).setText("rosa@correo.example");
        SettingsScreen.click(home, R.id.buttonSuggest);
        // The phone field is still empty, so only the "complete all fields" toast appears.
        assertEquals(home.getString(R.string.complete_all_fields), ShadowToast.getTextOfLatestToast());
        // No mail may have been queued for the incomplete form.
        assertEquals(null, mailTo("Benitez"));

        ((EditText) home.findViewById(R.id.inputTel)).setText("1166667777");
        SettingsScreen.click(home, R.id.buttonSuggest);
        AppRun.waitUntil("form closed", () -> SettingsScreen.shown(home, SettingsFragment.class));
        assertEquals(home.getString(R.string.suggest_send_ok), ShadowToast.getTextOfLatestToast());
        String mail = mailTo("Benitez").toString();
        assertTrue(mail, mail.contains("central@monitoreo.example"));
        // The angle brackets from the surname arrive as HTML entities in the mail.
        assertTrue(mail, mail.contains("Benitez &lt;Sur&gt;") && mail.contains("1166667777") && mail.contains("Ana Lopez"));

        // Another one, and the form closed before the server answers.
        SettingsScreen.click(home, R.id.llSuggestClient);
        AppRun.waitUntil("suggest form again", () -> SettingsScreen.shown(home, SuggestClientFragment.class));
        for (int id : new int[]{R.id.inputName, R.id.inputSurname, R.id.inputMail, R.id.inputTel}) {
            ((EditText) home.findViewById(id)).setText("Quiroga");
        }
        // A direct click without the helper's wait, so the close happens before the server
        // answers.
        home.findViewById(R.id.buttonSuggest).performClick();
        SettingsScreen.current(home).getView().findViewById(R.id.btnCerrar).performClick();
        // Waits four seconds of real time, because the condition only turns true once the clock
        // passes that deadline.
        long answered = System.currentTimeMillis() + 4000;
        AppRun.waitUntil("the server's answer", () -> System.currentTimeMillis() > answered);
        // Closing early must still leave the settings shown.
        assertTrue(SettingsScreen.shown(home, SettingsFragment.class));
        // The mail is sent even though the form was gone.
        assertNotNull(mailTo("Quiroga"));
    }
}
