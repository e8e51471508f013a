/*
 * Sends each packet as a JSON post to the fixed path url in hybrid request mode. PacketSender
 * calls startTransmission for the first try and for each retry, and every call builds a new
 * JsonPostTask for the current packet.
 */
package app.packet;

import android.annotation.SuppressLint;

import network.RequestMode;

public class HybridSendTask extends PacketSender {
    String url;

    public HybridSendTask(String url) {
        this.url = url;
    }

    @Override
    @SuppressLint("NewApi")
    public void startTransmission() {
        currentTask = new JsonPostTask(this, currentPacket,url, RequestMode.HYBRID);
        currentTask.execute();
    }

}
