package usecase;

import api.ApiClient;
import api.ApiClientFactory;
import app.executor.JobExecutor;
import app.ui.UiThread;
import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Downloads the file at a full URL: the GET runs on the JobExecutor and the response, with its
 * body read into memory, reaches the observer on the UiThread.
 */
public class DownloadFileUseCase {

    private final JobExecutor jobExecutor;
    private final UiThread uiThread;
    private String url;

    public DownloadFileUseCase(JobExecutor jobExecutor, UiThread uiThread) {
        this.jobExecutor = jobExecutor;
        this.uiThread = uiThread;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void execute(DisposableObserver<Response<ResponseBody>> observer) {
        Observable.fromCallable(() -> ApiClientFactory.getInstance().getService(ApiClient.class).downloadFile(url).execute())
                .subscribeOn(Schedulers.from(jobExecutor))
                .observeOn(Schedulers.from(uiThread))
                .subscribe(observer);
    }
}
