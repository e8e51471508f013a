/*
 * Fetches the main translations with the stored token. The API call runs on the JobExecutor's
 * scheduler, and the result, error or completion reaches the ResponseCallback on the UiThread's
 * scheduler.
 */
package request;

import api.ApiClient;
import api.ApiClientFactory;
import app.executor.JobExecutor;
import app.ui.UiThread;
import callback.ResponseCallback;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import response.TranslationResponse;

/**
 * GET rest/translations?token=..., run on the JobExecutor, answered on the UiThread.
 */
public class TranslationRequest {

    private final JobExecutor jobExecutor;
    private final UiThread uiThread;
    /**
     * Read when the callable runs, so set it before calling execute.
     */
    private String token;

    public TranslationRequest(JobExecutor jobExecutor, UiThread uiThread) {
        this.jobExecutor = jobExecutor;
        this.uiThread = uiThread;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void execute(ResponseCallback<TranslationResponse> callback) {
        // The request is made only on subscription and runs on a jobExecutor thread.
        Observable.fromCallable(() -> ApiClientFactory.execute(ApiClientFactory.getInstance().getService(ApiClient.class).getTranslations(token)))
                .subscribeOn(Schedulers.from(jobExecutor))
                .observeOn(Schedulers.from(uiThread))
                .subscribe(callback::onSuccess, callback::onError, callback::onComplete);
    }
}
