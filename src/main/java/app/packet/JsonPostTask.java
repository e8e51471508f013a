/*
 * Posts a packet's payload with its content type to the configured server and passes the result on
 * to the transport. execute builds the URL from the server address, port and endpointPath, and
 * records the send time on the application object. It then starts a PostRequest whose callback
 * hands ok and the response text straight to transport.onResult. cancel stops that request if one
 * has been started.
 */
package app.packet;

import android.util.Log;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import net.PostRequest;
import http.RequestCallback;
import network.RequestMode;
import sending.AlarmRequest;
import sending.PacketTransport;
import sending.SendTask;

public class JsonPostTask extends SendTask {
    String serverAddress;
    String serverPort;
    String responseText = "";
    String endpointPath;
    RequestMode endpointType;
    PostRequest postTask;

    public JsonPostTask(PacketTransport transport, AlarmRequest packet, String endpointPath, RequestMode endpointType) {
        super(transport, packet);
        this.endpointPath = endpointPath;
        this.endpointType = endpointType;
    }

    @Override
    public void cancel() {
        if (postTask != null) {
            postTask.cancel();
        }
    }

    @Override
    public void execute() {
        // Both are read again on every attempt.
        serverPort = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        serverAddress = RenvaTroApplication.getServerConfig().getIp();
        // No scheme is added. For example, host "srv", port 8080 and path "/events" give
        // "srv:8080/events".
        String urlValue = serverAddress + ":" + serverPort + endpointPath;
        // Runs on every attempt, retries included, so the recorded time is that of the latest try.
        RenvaTroApplication.getInstance().setLastEventTime(System.currentTimeMillis());
        Log.i("JsonPostSendTask", urlValue);
        Log.i("JsonPostSendTask", packet.getPayload());
        postTask = new PostRequest(serverAddress + ":" + serverPort + endpointPath,
                packet.getContentType(),
                packet.getPayload(),
                new RequestCallback() {
                    @Override
                    public void onResult(boolean ok, String response) {
                        Log.i("JsonPostSendTask", "Response " + response);
                        transport.onResult(ok, response);
                    }
                }, endpointType);

        postTask.execute();
    }
}
