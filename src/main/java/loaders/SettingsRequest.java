package loaders;

import api.ApiClient;
import api.ApiClientFactory;
import app.login.model.LoginResponse;
import callback.ResponseCallback;
import io.reactivex.Observable;
import request.LoginCredentials;
import scheduler.SchedulerProvider;

/**
 * The login on another server (host with its scheme, port) than the one set, whose answer tells
 * where the account is served now. Run in the background, answered on the main thread.
 */
public class SettingsRequest {

    private final ApiClientFactory apiClientFactory;
    private final SchedulerProvider schedulerProvider;
    private final String host;
    private final String port;
    private LoginCredentials credentials;

    public SettingsRequest(ApiClientFactory apiClientFactory, SchedulerProvider schedulerProvider, String host, String port) {
        this.apiClientFactory = apiClientFactory;
        this.schedulerProvider = schedulerProvider;
        this.host = host;
        this.port = port;
    }

    public void setCredentials(LoginCredentials credentials) {
        this.credentials = credentials;
    }

    public void request(ResponseCallback<LoginResponse> callback) {
        Observable.fromCallable(() -> ApiClientFactory.execute(apiClientFactory.getService(ApiClient.class, host, port).login(credentials)))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(callback::onSuccess, callback::onError, callback::onComplete);
    }
}
