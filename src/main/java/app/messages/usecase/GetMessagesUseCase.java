/*
 * Builds a filter on this device's IMEI and a newest-first sort, fetches the rows on a pool
 * thread, and delivers them to the callback on the UI thread. The Disposable from the latest
 * execute is kept so that dispose can stop delivery.
 */
package app.messages.usecase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.List;

import api.ApiClient;
import api.ApiClientFactory;
import app.executor.JobExecutor;
import app.messages.model.Message;
import app.ui.UiThread;
import callback.ResponseCallback;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The messages of this device, newest first: GET rest/search/mensajes, run on the JobExecutor,
 * answered on the UiThread.
 */
public class GetMessagesUseCase {

    private final JobExecutor jobExecutor;
    private final UiThread uiThread;
    private Disposable subscription;

    public GetMessagesUseCase(JobExecutor jobExecutor, UiThread uiThread) {
        this.jobExecutor = jobExecutor;
        this.uiThread = uiThread;
    }

    public void execute(ResponseCallback<List<Message>> callback) {
        JsonObject imei = new JsonObject();
        imei.addProperty("property", "Imei");
        imei.addProperty("value", RenvaTroApplication.getConfig().getImei());
        JsonArray filter = new JsonArray();
        filter.add(imei);
        // The sort is a JSON array holding one rule, sent as text next to the filter.
        String sort = "[{\"property\":\"date\",\"direction\":\"DESC\"}]";
        // RxJava does not allow null items, so an answer without rows reaches the callback as
        // onError with a NullPointerException, not as onSuccess.
        subscription = Observable.fromCallable(() -> ApiClientFactory.execute(ApiClientFactory.getInstance().getService(ApiClient.class).getMessages(filter.toString(), sort)).getRows())
                .subscribeOn(Schedulers.from(jobExecutor))
                .observeOn(Schedulers.from(uiThread))
                .subscribe(callback::onSuccess, callback::onError, callback::onComplete);
    }

    /**
     * Cancels only the latest execute, because each call overwrites subscription.
     */
    public void dispose() {
        if (subscription != null) {
            subscription.dispose();
        }
    }
}
