package usecase;

import java.util.List;

import app.executor.JobExecutor;
import app.ui.UiThread;
import attachments.MediaItem;
import callback.ResponseCallback;
import media.EventMediaRequest;
import security.SecurityProvider;
import services.AppServices;

/**
 * The media of an "I am here" event, fetched on the job executor and answered on the UI thread.
 */
public class IamHereDetailUseCase {

    private final AppServices services;
    private final String id;

    public IamHereDetailUseCase(JobExecutor jobExecutor, UiThread uiThread, String id) {
        this.services = new AppServices(jobExecutor, uiThread);
        this.id = id;
    }

    public void getMedia(ResponseCallback<List<MediaItem>> callback) {
        new EventMediaRequest(services, SecurityProvider.getDefault(), id).execute(callback);
    }
}
