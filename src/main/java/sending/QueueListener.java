/*
 * Hears a packet's outcome by key: success with its response, failure, or SMS chunks.
 */
package sending;

import java.util.List;

public interface QueueListener {
    void onSuccess(String packetKey, String response);

    void onFailure(String packetKey);

    void onSmsSent(List<String> chunks, String targetNumber);
}
