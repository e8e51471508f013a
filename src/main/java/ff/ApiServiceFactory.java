package ff;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.application.ServerSettings;

import api.ApiClient;
import api.GroupApiClient;
import app.ui.UiThread;
import http.HttpClientProvider;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The provider catalogue's service, built on the server setting, or on the production server
 * while no server is set (first run). After the server changes the services are dropped, so the
 * next use is built on the new one.
 */
public class ApiServiceFactory {

    private static final String PRODUCTION_URL = "https://monitoreo.provider.example:443/";

    private static ApiService apiService;

    public static synchronized ApiService getApiService() {
        if (apiService == null) {
            ServerSettings server = RenvaTroApplication.getServerConfig();
            String baseUrl = server.getIp() == null || server.getIp().isEmpty()
                    ? PRODUCTION_URL
                    : server.getIp() + ":" + server.getPort() + "/";
            apiService = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(HttpClientProvider.getClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(UiThread.getInstance())
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }

    public static synchronized void resetServices() {
        apiService = null;
        ApiClient.reset();
        GroupApiClient.reset();
    }
}
