/*
 * Holds the pending AlarmRequests for one queue id and hands them one at a time to a
 * PacketTransport. The head of pending is the packet in flight. enqueue starts sending only when
 * the list grows from empty to one item. Each outcome callback notifies the head packet's
 * listener, sets it to null, removes the head and sends the next packet. The cancel methods can
 * drop queued packets or stop the one in flight.
 */
package app.packet;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sending.AlarmRequest;
import sending.PacketTransport;
import sending.QueueListener;

public class PacketQueue implements QueueListener {
    private static final String TAG = "@-" + PacketQueue.class.getSimpleName();
    private long queueId;
    private PacketTransport transport;
    private ArrayList<AlarmRequest> pending;

    public PacketQueue(long queueId, PacketTransport transport) {
        this.queueId = queueId;
        // The queue registers itself before anything is sent, so the transport's outcome callbacks
        // come back to this queue.
        transport.setQueue(this);
        this.transport = transport;
        pending = new ArrayList<>();
    }

    /**
     * Drops the finished head and starts the next one. With [A,B], it removes A and sends B; with
     * [A], it just empties the list.
     */
    private void advanceQueue() {
        if (!pending.isEmpty()) {
            pending.remove(0);
            if (!pending.isEmpty()) {
                Log.d(TAG, "Cola " + queueId + " Pendientes " + pending.size());
                transport.send(pending.get(0));
            }
        }
    }

    @Override
    public void onSuccess(String packetKey, String response) {
        if (!pending.isEmpty()) {
            AlarmRequest packet = pending.get(0);
            if (packet.getListener() != null) {
                packet.getListener().onSuccess(packet.getKey(), queueId, response);
                packet.setListener(null);
            }
            advanceQueue();
        }
    }

    @Override
    public void onFailure(String packetKey) {
        if (!pending.isEmpty()) {
            AlarmRequest packet = pending.get(0);
            if (packet.getListener() != null) {
                packet.getListener().onFailure(packet.getKey(), queueId);
                packet.setListener(null);
            }
            advanceQueue();
        }
    }

    @Override
    public void onSmsSent(List<String> chunks, String targetNumber) {
        if (!pending.isEmpty()) {
            AlarmRequest packet = pending.get(0);
            if (packet.getListener() != null) {
                Log.d(TAG, "Sending sms");
                packet.getListener().onSmsSent(chunks, targetNumber);
                packet.setListener(null);
            }
            advanceQueue();
        }
    }

    /**
     * Stops the transport, then sets every packet's listener to null and removes the packet, so no
     * outcome reaches callers. Any exception during this loop is caught and ignored.
     */
    public void cancelAll() {
        transport.cancel();
        try {
            for (Iterator it = pending.iterator(); it.hasNext(); ) {
                AlarmRequest packet = (AlarmRequest) it.next();
                packet.setListener(null);
                it.remove();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Removes every packet whose key matches and cancels the transport first if the head matches.
     * For example, cancelling A in [A,B,C] stops A, leaves [B,C] and sends B. Cancelling B leaves
     * [A,C], and A keeps sending.
     */
    public void cancelPacket(String key) {
        if (pending.isEmpty()) {
            return;
        }
        AlarmRequest current = pending.get(0);
        if (current.getKey().equals(key)) {
            Log.d("PacketSender", "Cancelando envio" + current.getKey());
            transport.cancel();
        }
        for (Iterator it = pending.iterator(); it.hasNext(); ) {
            AlarmRequest packet = (AlarmRequest) it.next();
            Log.d("PacketSender", "Actual " + packet.getKey() + " A borrar " + key);
            if (packet.getKey().equals(key)) {
                Log.d("PacketSender", "Borrado" + packet.getKey());
                packet.setListener(null);
                it.remove();
            }

        }
        // Sends the new head only when the head was removed; a head still in flight keeps running.
        if (!pending.isEmpty() && pending.get(0) != current) {
            Log.d("PacketSender", "Cola " + queueId + " Pendientes " + pending.size());
            transport.send(pending.get(0));
        }
    }

    /**
     * A packet added while another is pending only waits. advanceQueue sends it when the packets
     * ahead of it finish.
     */
    public void enqueue(AlarmRequest packet) {
        pending.add(packet);
        if (pending.size() == 1) {
            transport.send(packet);
        }
        Log.d(TAG, "Agregado packet a cola " + queueId + " Total " + pending.size());
    }


}
