/*
 * Wraps the search answer; getRows gives null when rows is missing.
 */
package app.messages.model;

import java.util.List;

public class MessagesResponse {
    private List<Message> rows;

    public List<Message> getRows() {
        return rows;
    }
}
