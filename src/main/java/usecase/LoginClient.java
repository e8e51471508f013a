/*
 * enqueue builds an Observable and subscribes at once. The login runs on the job executor's
 * thread, and the observer gets the response or the error on the UI thread.
 */
package usecase;

import api.ApiClient;
import api.ApiClientFactory;
import app.executor.JobExecutor;
import app.login.model.LoginResponse;
import app.ui.UiThread;
import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import request.LoginBody;

/**
 * The automatic login of this device: POST rest/login/auto, run on the JobExecutor, observed on the
 * UiThread.
 */
public class LoginClient {

    private final JobExecutor jobExecutor;
    private final UiThread uiThread;
    /**
     * Null until setBody is called; enqueue does not check it.
     */
    private LoginBody body;

    public LoginClient(JobExecutor jobExecutor, UiThread uiThread) {
        this.jobExecutor = jobExecutor;
        this.uiThread = uiThread;
    }

    public void setBody(LoginBody body) {
        this.body = body;
    }

    public void enqueue(DisposableObserver<LoginResponse> observer) {
        // The body field is read when the callable runs on the job executor, not when enqueue is
        // called.
        Observable.fromCallable(() -> ApiClientFactory.execute(ApiClientFactory.getInstance().getService(ApiClient.class).autoLogin(body)))
                .subscribeOn(Schedulers.from(jobExecutor))
                .observeOn(Schedulers.from(uiThread))
                .subscribe(observer);
    }
}
