/*
 * Transport for file uploads. Each attempt builds a FileUploadTask for the current packet aimed at
 * the server address, with spaces removed and the text lowercased, followed by the port and
 * hostPrefix.
 */
package app.packet;

import android.annotation.SuppressLint;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.Locale;

public class ServerSendTask extends PacketSender {
    String hostPrefix;
    String authToken;

    public ServerSendTask(String hostPrefix,String authToken) {
        this.hostPrefix = hostPrefix;
        this.authToken = authToken;
    }

    @Override
    @SuppressLint("NewApi")
    public void startTransmission() {
        // With no server address configured, the attempt starts no task, so onResult is not called
        // for it.
        if (RenvaTroApplication.getServerConfig().getIp() != null) {
            currentTask = new FileUploadTask(this, currentPacket,RenvaTroApplication.getServerConfig().getIp().replace(" ", "").toLowerCase(Locale.US) + ":" + RenvaTroApplication.getServerConfig().getPort() + hostPrefix,authToken);
            currentTask.execute();
        }
    }

}
