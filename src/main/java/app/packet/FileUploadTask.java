/*
 * Uploads the file named by a packet's payload as a multipart request and reports the outcome to
 * the PacketTransport. execute strips the Oauth_Token query parameter from the endpoint and builds
 * a part named filename that uses the packet's content type. It then enqueues the call
 * asynchronously and stores it so cancel can abort it. Both callback paths end in
 * transport.onResult, where PacketSender chooses between success, retry and fallback.
 */
package app.packet;

import app.media.UrlUtils;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import api.ApiClient;
import api.RequestFactory;

import java.io.File;
import java.net.MalformedURLException;

import network.RequestMode;
import sending.AlarmRequest;
import sending.PacketTransport;
import sending.SendTask;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileUploadTask extends SendTask {
    String authToken;
    String endpoint;
    Call<Object> currentCall;

    public FileUploadTask(PacketTransport transport, AlarmRequest packet,String endpoint,String authToken) {
        super(transport, packet);
        this.endpoint = endpoint;
        this.authToken = authToken;
    }

    @Override
    public void cancel() {
        if (currentCall != null) {
            currentCall.cancel();
        }
    }

    @Override
    public void execute() {
        String url;
        File file = new File(packet.getPayload());
        try {
            // If the endpoint cannot be parsed as a URL, it is used unchanged.
            url = UrlUtils.stripQueryParam(endpoint,"Oauth_Token");
        } catch (MalformedURLException e) {
            url = endpoint;
            e.printStackTrace();
        }
        ApiClient api = RequestFactory.createClient(RequestMode.HYBRID);
        RequestBody requestFile = RequestBody.create(MediaType.parse(packet.getContentType()), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("filename", file.getName(), requestFile);
        // Kept in a field so cancel can reach the call while it is in flight.
        currentCall = api.uploadFile(url, body);
        currentCall.enqueue(responseCallback);

    }

    /**
     * Only HTTP 200 counts as success. Any other code, including 201, goes to the retry path, with
     * the body re-serialized by Gson as the response text.
     */
    Callback<Object> responseCallback = new Callback<Object>() {
        @Override
        public void onFailure(Call<Object> call, Throwable t) {
            // A missing exception message is replaced by a fixed text, so the retry log always
            // gets a response string.
            transport.onResult(false,(t.getMessage() == null) ? "Ocurrió un error" : t.getMessage() );
        }

        @Override
        public void onResponse(Call<Object> call, Response<Object> response) {
            Gson gson = new Gson();
            transport.onResult(response.code() == 200,gson.toJson(response.body()) );
        }
    };
}
