package api;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.application.ServerSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.ui.UiThread;
import http.HttpClientProvider;
import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services on the server setting (address with its scheme, ":", port) and
 * keeps each until reset or until the setting changes. Their enqueued calls answer on the main
 * thread.
 */
public class ApiClientFactory {

    private static ApiClientFactory instance;

    private final Map<Class<?>, Object> services = new HashMap<>();
    private String baseUrl;

    public static synchronized ApiClientFactory getInstance() {
        if (instance == null) {
            instance = new ApiClientFactory();
        }
        return instance;
    }

    /**
     * Runs the call on the current thread and returns its body, or throws for an HTTP error.
     */
    public static <T> T execute(Call<T> call) throws IOException {
        Response<T> response = call.execute();
        if (!response.isSuccessful()) {
            throw new HttpException(response);
        }
        return response.body();
    }

    public synchronized <T> T getService(Class<T> service) {
        ServerSettings server = RenvaTroApplication.getServerConfig();
        String serverUrl = server.getIp() + ":" + server.getPort() + "/";
        if (!serverUrl.equals(baseUrl)) {
            services.clear();
            baseUrl = serverUrl;
        }
        Object client = services.get(service);
        if (client == null) {
            client = new Retrofit.Builder()
                    .baseUrl(serverUrl)
                    .client(HttpClientProvider.getClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(UiThread.getInstance())
                    .build()
                    .create(service);
            services.put(service, client);
        }
        return service.cast(client);
    }

    /**
     * The service on another server (address with its scheme, ":", port); it is not kept.
     */
    public <T> T getService(Class<T> service, String host, String port) {
        return new Retrofit.Builder()
                .baseUrl(host + ":" + port + "/")
                .client(HttpClientProvider.getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(UiThread.getInstance())
                .build()
                .create(service);
    }

    public synchronized void reset(Class<?> service) {
        services.remove(service);
    }
}
