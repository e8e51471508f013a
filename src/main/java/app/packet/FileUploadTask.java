package app.packet;

import app.media.UrlUtils;

import di.b0_2;
import di.v_2;
import di.w_2;

import api.ApiClient;
import api.RequestFactory;

import java.io.File;
import java.net.MalformedURLException;

import network.RequestMode;
import sending.AlarmRequest;
import sending.PacketTransport;
import sending.SendTask;
import vj.s_2;

/**
 * Uploads the file at packet.getPayload() as a multipart part named "filename".
 */
public class FileUploadTask extends SendTask {
    String uploadName;
    String endpoint;
    vj.b_2<Object> currentCall;

    public FileUploadTask(PacketTransport transport, AlarmRequest packet,String endpoint,String uploadname) {
        super(transport, packet);
        this.endpoint = endpoint;
        this.uploadName = uploadname;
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
            // Removes the Oauth_Token query parameter. If the URL cannot be parsed, the endpoint
            // is used unchanged.
            url = UrlUtils.stripQueryParam(endpoint,"Oauth_Token");
        } catch (MalformedURLException e) {
            url = endpoint;
            e.printStackTrace();
        }
        ApiClient api = RequestFactory.createClient(RequestMode.HYBRID);
        b0_2 requestFile = b0_2.c(v_2.d(packet.getContentType()), file);
        w_2.b_2 body = w_2.b_2.c("filename", file.getName(), requestFile);
        currentCall = api.uploadFile(url, body);
        // currentCall is kept so that cancel() can abort the request while it is in flight.
        currentCall.v(responseCallback);

    }

    vj.d_2 responseCallback = new vj.d_2() {
        @Override
        public void a(vj.b_2 call, Throwable t) {
            // Falls back to a fixed text when the throwable has no message.
            transport.onResult(false,(t.getMessage() == null) ? "Ocurrió un error" : t.getMessage() );
        }

        @Override
        public void b(vj.b_2 call, s_2 response) {
            c9.f_2 gson = new c9.f_2();
            transport.onResult(response.b() == 200,gson.t(response.a()) );
        }
    };
}
