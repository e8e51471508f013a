/*
 * Turns each params entry into one equality condition, fetches the matching polls on a pool
 * thread, and delivers the whole response on the UI thread. No subscription is kept, so a request
 * that has started cannot be cancelled here.
 */
package app.polls.usecase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import api.ApiClient;
import api.ApiClientFactory;
import app.executor.JobExecutor;
import app.polls.model.PollsResponse;
import app.ui.UiThread;
import callback.ResponseCallback;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * The polls whose fields equal the given params: GET rest/search/encuestas, run on the
 * JobExecutor, answered on the UiThread.
 */
public class GetPollsUseCase {

    private final JobExecutor jobExecutor;
    private final UiThread uiThread;
    private HashMap<String, String> params = new HashMap<>();

    public GetPollsUseCase(JobExecutor jobExecutor, UiThread uiThread) {
        this.jobExecutor = jobExecutor;
        this.uiThread = uiThread;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show in the next execute.
     */
    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public void execute(ResponseCallback<PollsResponse> callback) {
        // For example, {question=Q1} gives [{"property":"question","value":"Q1"}], and an empty
        // map sends []. HashMap iteration decides the order of the conditions.
        JsonArray filter = new JsonArray();
        for (Map.Entry<String, String> param : params.entrySet()) {
            JsonObject condition = new JsonObject();
            condition.addProperty("property", param.getKey());
            condition.addProperty("value", param.getValue());
            filter.add(condition);
        }
        Observable.fromCallable(() -> ApiClientFactory.execute(ApiClientFactory.getInstance().getService(ApiClient.class).getPolls(filter.toString())))
                .subscribeOn(Schedulers.from(jobExecutor))
                .observeOn(Schedulers.from(uiThread))
                .subscribe(callback::onSuccess, callback::onError, callback::onComplete);
    }
}
