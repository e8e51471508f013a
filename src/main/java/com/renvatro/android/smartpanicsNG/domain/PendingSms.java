package com.renvatro.android.smartpanicsNG.domain;

/**
 * One SMS waiting in the SmsQueue: the text and the number it goes to.
 */
public class PendingSms {
    private String message;
    private String smsNumber;

    public PendingSms(String message, String smsNumber) {
        this.message = message;
        this.smsNumber = smsNumber;
    }

    public String getMessage() {
        return message;
    }

    public String getSmsNumber() {
        return smsNumber;
    }
}
