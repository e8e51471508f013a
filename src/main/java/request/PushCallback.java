package request;

import java.util.List;

/**
 * Outcome of a packet: sent, failed, or handed over as SMS chunks for the given number.
 */
public interface PushCallback {
    void onSuccess(String key, long queueId, String response);

    void onFailure(String key, long queueId);

    void onSmsSent(List<String> chunks, String targetNumber);
}
