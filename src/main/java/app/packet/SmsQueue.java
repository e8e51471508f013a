/*
 * First-in, first-out list of PendingSms messages. addSms and addSmsList append to it and can
 * announce the addition with an ADD_SMS_ACTION broadcast. sendNextSms sends and removes one
 * message from the head per call, so emptying the list takes one call per message.
 */
package app.packet;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.PendingSms;

import java.util.ArrayList;
import java.util.List;

import util.SmsSender;

public class SmsQueue {
    private static final String TAG = "@-" + SmsQueue.class.getSimpleName();
    public static String ADD_SMS_ACTION = "com.renvatro.android.AlertaDelta2.addsmstoqueue";
    private ArrayList<PendingSms> smsList;

    private long queueId;


    public SmsQueue(long queueId) {
        this.queueId = queueId;
        smsList = new ArrayList<>();
    }

    public void addSms(String sms, String targetNumber, boolean broadcast) {
        Log.d(TAG, "Added One sms to " + targetNumber);
        smsList.add(new PendingSms(sms, targetNumber));
        if (broadcast) {
            Intent intent = new Intent(ADD_SMS_ACTION);
            RenvaTroApplication.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Each string, such as a chunk from PacketSender, becomes its own PendingSms to the same
     * number, and one broadcast covers the whole batch.
     */
    public void addSmsList(List<String> sms, String targetNumber, boolean broadcast) {
        Log.d(TAG, "Added " + sms.size() + "  sms to " + targetNumber);
        for (String pdu : sms) {
            smsList.add(new PendingSms(pdu, targetNumber));
        }
        if (broadcast) {
            Intent intent = new Intent(ADD_SMS_ACTION);
            RenvaTroApplication.getInstance().sendBroadcast(intent);
        }
    }

    public int size() {
        return smsList.size();
    }

    /**
     * An empty list returns without sending. Otherwise the head is removed as soon as
     * SmsSender.sendSms returns, so it is not sent again whatever the outcome.
     */
    public void sendNextSms(Activity activity) {
        Log.d(TAG, "send sms from " + smsList.size());
        if (smsList.size() == 0) return;
        String message = smsList.get(0).getMessage();
        SmsSender.sendSms(activity, smsList.get(0).getSmsNumber(), message, 1);
        smsList.remove(0);

    }
}
