package com.renvatro.android.smartpanicsNG.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mail for the server's mail program (Rest/SmartMailProgram): its address, HTML body and
 * subject.
 */
public class SuggestionMail {
    private final String to;
    private final String body;
    private final String subject;

    public SuggestionMail(String to, String body, String subject) {
        this.to = to;
        this.body = body;
        this.subject = subject;
    }

    public JSONObject getJson() throws JSONException {
        JSONObject mail = new JSONObject();
        mail.put("to", to);
        mail.put("subject", subject);
        mail.put("body", body);
        return mail;
    }
}
