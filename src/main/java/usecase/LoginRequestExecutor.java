/*
 * Two public constructors feed one private one. The JobExecutor path wraps the executor and
 * UiThread as schedulers and uses the shared ApiClientFactory. The SchedulerProvider path lets the
 * factory and both schedulers be supplied from outside. execute reads the credentials set
 * beforehand, runs the login on jobScheduler and delivers to the callback on resultScheduler.
 */
package usecase;

import api.ApiClient;
import api.ApiClientFactory;
import app.executor.JobExecutor;
import app.login.model.LoginResponse;
import app.ui.UiThread;
import callback.ResponseCallback;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import request.LoginCredentials;
import scheduler.SchedulerProvider;

/**
 * The login with name and phone: POST rest/login, run in the background, answered on the main
 * thread.
 */
public class LoginRequestExecutor {

    private final ApiClientFactory apiClientFactory;
    private final Scheduler jobScheduler;
    private final Scheduler resultScheduler;
    /**
     * Read only when the login job runs, so setCredentials must come before execute.
     */
    private LoginCredentials credentials;

    public LoginRequestExecutor(JobExecutor jobExecutor, UiThread uiThread) {
        this(ApiClientFactory.getInstance(), Schedulers.from(jobExecutor), Schedulers.from(uiThread));
    }

    public LoginRequestExecutor(ApiClientFactory apiClientFactory, SchedulerProvider schedulerProvider) {
        // io() does the network work and ui() receives the result.
        this(apiClientFactory, schedulerProvider.io(), schedulerProvider.ui());
    }

    private LoginRequestExecutor(ApiClientFactory apiClientFactory, Scheduler jobScheduler, Scheduler resultScheduler) {
        this.apiClientFactory = apiClientFactory;
        this.jobScheduler = jobScheduler;
        this.resultScheduler = resultScheduler;
    }

    public void setCredentials(LoginCredentials credentials) {
        this.credentials = credentials;
    }

    public void execute(ResponseCallback<LoginResponse> callback) {
        // fromCallable emits at most one value, so onSuccess runs at most once per execute,
        // followed by onComplete or replaced by onError.
        Observable.fromCallable(() -> ApiClientFactory.execute(apiClientFactory.getService(ApiClient.class).login(credentials)))
                .subscribeOn(jobScheduler)
                .observeOn(resultScheduler)
                .subscribe(callback::onSuccess, callback::onError, callback::onComplete);
    }
}
