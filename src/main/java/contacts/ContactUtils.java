/*
 * Picks, from the stored configuration's contacts, those whose flag for the given alarm type is
 * set, and formats their SMS text from a string resource.
 */
package contacts;

import android.content.Context;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Contact;

import java.util.ArrayList;
import java.util.List;

import xf.AlarmTypes;

/**
 * The user's emergency contacts that want an SMS for a given alarm, and the text they get.
 */
public class ContactUtils {

    public static List<Contact> getContacts(String alarm) {
        List<Contact> selected = new ArrayList<>();
        for (Contact contact : RenvaTroApplication.getConfig().getContacts()) {
            int wanted;
            // alarm must not be null; each known type maps to one per-contact flag, and any other
            // type counts as 0, so the list comes back empty.
            if (alarm.equals(AlarmTypes.PANIC)) {
                wanted = contact.getSosAlarm();
            } else if (alarm.equals(AlarmTypes.FIRE)) {
                wanted = contact.getFireAlarm();
            } else if (alarm.equals(AlarmTypes.ASSISTANCE)) {
                wanted = contact.getEmergencyAlarm();
            } else if (alarm.equals(AlarmTypes.ON_THE_GO)) {
                wanted = contact.getOnMyWayAlarm();
            } else {
                wanted = 0;
            }
            // Only a flag of exactly 1 counts as wanted.
            if (wanted == 1) {
                selected.add(contact);
            }
        }
        return selected;
    }

    public static String buildSmsMessage(String latitude, String longitude, String alarm, Context context) {
        // The resource receives the alarm, the latitude and the longitude, in that order.
        return context.getString(R.string.sms_contacts_message, alarm, latitude, longitude);
    }
}
