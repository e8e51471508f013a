/*
 * Carries packets for a queue, which it receives through setQueue.
 */
package sending;

public interface PacketTransport {
    void setQueue(QueueListener queue);

    void send(AlarmRequest packet);

    void cancel();

    void onResult(boolean success, String response);
}
