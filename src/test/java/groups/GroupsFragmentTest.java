/*
 * Covers the group tab. PhoneContacts answers contacts queries with one contact and one phone
 * number, and it is installed under the contacts authority before the contact picker is used.
 * openGroupTab sets the account's group limit, opens Home, selects tab 2 and waits for three
 * members. The first test checks a member row and the pending count under limit 5. It picks the
 * contact and checks the name and phone digits filled in. It then decodes the QR invitation with
 * ZXing and checks that Back returns to the member list without finishing Home. The second test
 * checks that limit 2 leaves no pending slots and disables the invitation inputs.
 */
package groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import group.GroupPreferences;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class GroupsFragmentTest {

    /** The phone's contacts app, holding one contact with one number. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Projection, selection and sort are ignored. Any URI starting with the phone content URI
         * gets one NUMBER row, and every other URI, including the picked contact's, gets one row
         * with id 7 and the name.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                // The screen later shows this number as "541155550199", without the plus sign,
                // spaces or dash.
                phones.addRow(new Object[]{"+54 11 5555-0199"});
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            contacts.addRow(new Object[]{"7", "Diego Sosa"});
            return contacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The Home instance is returned with the group tab selected and its member list already
     * loaded.
     */
    private static HomeActivity openGroupTab(int groupLimit) {
        // The group size the account allows, as the heartbeat stores it.
        GroupPreferences.setGroupLimit(groupLimit);
        HomeActivity home = SettingsScreen.openHome();
        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        ListView members = home.findViewById(R.id.lvMembers);
        // This account's group is expected to list three members.
        AppRun.waitUntil("members", () -> members.getCount() == 3);
        return home;
    }

    @Test
    public void theGroupListsItsMembersAndInvitesOneWithAQrCode() throws Exception {
        HomeActivity home = openGroupTab(5);
        // Member rows read "name - phone".
        assertEquals("Bruno Diaz - 1155550102", ((ListView) home.findViewById(R.id.lvMembers)).getItemAtPosition(1));

        SettingsScreen.click(home, R.id.btnAddMember);
        SettingsScreen.click(home, R.id.btnComenzar);
        // The text is the pending label, a space and a count: 3 here with limit 5, and 0 in the
        // other test with limit 2.
        assertEquals(home.getString(R.string.pending_associations_android) + " 3", ((TextView) home.findViewById(R.id.txtPending)).getText().toString());

        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Creating the provider with ContactsContract.AUTHORITY routes the app's contacts queries
        // to PhoneContacts.
        Robolectric.buildContentProvider(PhoneContacts.class).create(info);
        shadowOf(RenvaTroApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        SettingsScreen.click(home, R.id.buttonContact);
        // The contact button starts an ACTION_PICK for a result, and receiveResult hands back the
        // contact URI for id 7.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        AppRun.waitUntil("contact picked", () -> true);
        assertEquals("Diego Sosa", ((EditText) home.findViewById(R.id.inputName)).getText().toString());
        assertEquals("541155550199", ((EditText) home.findViewById(R.id.inputTelefono)).getText().toString());

        SettingsScreen.click(home, R.id.btnSiguiente);
        // The QR bitmap's ARGB pixels are copied row by row into an array of width × height, then
        // binarized and decoded with ZXing.
        Bitmap qr = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.ivQR)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String invitation = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The invitation holds the stub server's URL and port, the picked name and phone, then "1"
        // and "10", each separated by slashes.
        assertEquals("/http://127.0.0.1:" + AppRun.server().port() + "/Diego Sosa/541155550199/1/10", invitation);

        // Back leaves the invitation (the group's own back stack), then the members are shown again.
        home.onBackPressed();
        AppRun.waitUntil("members again", () -> home.findViewById(R.id.lvMembers).isShown());
        // Home is still not finishing after Back.
        assertFalse(home.isFinishing());
    }

    @Test
    public void aFullGroupAllowsNoMoreInvitations() {
        HomeActivity home = openGroupTab(2);
        SettingsScreen.click(home, R.id.btnAddMember);
        SettingsScreen.click(home, R.id.btnComenzar);
        assertEquals(home.getString(R.string.pending_associations_android) + " 0", ((TextView) home.findViewById(R.id.txtPending)).getText().toString());
        // With no pending slots, the name input and the next button are disabled while the pending
        // text stays visible.
        assertFalse(home.findViewById(R.id.inputName).isEnabled());
        assertFalse(home.findViewById(R.id.btnSiguiente).isEnabled());
        assertTrue(home.findViewById(R.id.txtPending).isShown());
    }
}
