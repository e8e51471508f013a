package util;

import android.app.Activity;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;

/**
 * Sends text messages through the phone's SMS service.
 */
public class SmsSender {

    /**
     * Sends text to number through the SIM chosen for SMS, split in parts when it is longer than one message. A send that the
     * SMS service refuses is tried again until attempts are used up; the last failure is thrown.
     */
    public static void send(Context context, String number, String text, int attempts) {
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId());
        ArrayList<String> parts = smsManager.divideMessage(text == null ? "" : text);
        for (int attempt = 1; ; attempt++) {
            try {
                smsManager.sendMultipartTextMessage(number, null, parts, null, null);
                return;
            } catch (RuntimeException e) {
                if (attempt >= attempts) {
                    throw e;
                }
            }
        }
    }

    public static void sendSms(Activity activity, String number, String text, int attempts) {
        send(activity, number, text, attempts);
    }
}
