package com.renvatro.android.smartpanicsNG.domain;

/**
 * The profile photo of an account user, named after the user's account and user ids.
 */
public class ContactPhoto {

    private final String accountId;
    private final String userId;

    public ContactPhoto(Contact contact) {
        this.accountId = contact.getUsuiIdCuenta();
        this.userId = contact.getUsuiId();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }
}
