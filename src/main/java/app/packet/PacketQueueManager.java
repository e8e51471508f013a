/*
 * Process-wide registry that maps numeric ids to PacketQueues, reached through the lazily created
 * getInstance. createQueue hands out increasing ids starting at 1. The send and cancel methods
 * look up the queue by id and do nothing when the id is unknown.
 */
package app.packet;

import android.util.Log;

import androidx.collection.LongSparseArray;

import sending.AlarmRequest;
import sending.PacketTransport;

public class PacketQueueManager {
    private static final String TAG = "@-" + PacketQueueManager.class.getSimpleName();
    private static PacketQueueManager instance;
    LongSparseArray<PacketQueue> queues;
    /**
     * Last id handed out, so the first createQueue call returns 1.
     */
    private static long queueCounter = 0;

    private PacketQueueManager() {
        queueCounter = 0L;
        queues = new LongSparseArray<>();
    }

    public static PacketQueueManager getInstance() {
        if (instance == null) {
            instance = new PacketQueueManager();
        }
        return instance;
    }

    public void cancelAllPackets(long queueId) {
        Log.d(TAG, "cancelAllPackets: ");
        PacketQueue queue = queues.get(queueId);
        if (queue != null) {
            queue.cancelAll();
        }
    }

    public void cancelPacket(String packetId, long queueId) {
        Log.d(TAG, "cancelPacket: ");
        PacketQueue queue = queues.get(queueId);
        if (queue != null) {
            queue.cancelPacket(packetId);
        }
    }

    /**
     * Building the PacketQueue also registers it as the transport's QueueListener. The caller
     * keeps the returned id for sendPacket and the cancel methods.
     */
    public long createQueue(PacketTransport transport) {
        Log.d(TAG, "createQueue: " + transport);
        PacketQueue newQueue;
        queueCounter++;
        newQueue = new PacketQueue(queueCounter, transport);
        queues.put(queueCounter, newQueue);
        return queueCounter;
    }

    /**
     * A packet sent to an unknown id is dropped without any callback. The alternate payload is
     * logged before the lookup.
     */
    public void sendPacket(AlarmRequest packet, long queueId) {
        Log.d(TAG, "sendPacket: ");
        PacketQueue queue = queues.get(queueId);
        Log.d(TAG, packet.getAlternatePayload());
        if (queue != null) {
            Log.d(TAG, "queue.sendPacket: ");
            queue.enqueue(packet);
        }
    }
}
