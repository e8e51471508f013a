package detail;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import attachments.MediaItem;
import callback.ResponseCallback;
import model.Evento;
import usecase.IamHereDetailUseCase;

/**
 * Drives the "I am here" detail: loads the event's media through the use case (progress, then the
 * content with one button per kind of media, or the retry view) and puts the sender's position on
 * the map once the map is ready.
 */
public class IamHereDetailPresenter {

    /**
     * The event shown, kept from the latest presenter.
     */
    public static Evento evento;

    private final IamHereDetailUseCase useCase;
    private IamHereDetailView view;
    private final ArrayList<String> audioUrls = new ArrayList<>();
    private final ArrayList<String> videoUrls = new ArrayList<>();
    private final ArrayList<String> imageUrls = new ArrayList<>();

    public IamHereDetailPresenter(IamHereDetailUseCase useCase, Evento evento) {
        this.useCase = useCase;
        IamHereDetailPresenter.evento = evento;
    }

    public void attachView(IamHereDetailView view) {
        this.view = view;
    }

    public void start() {
        view.showRetry(false);
        view.showContent(false);
        view.showProgress(true);
        useCase.getMedia(new ResponseCallback<List<MediaItem>>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onSuccess(List<MediaItem> items) {
                audioUrls.clear();
                videoUrls.clear();
                imageUrls.clear();
                for (MediaItem item : items) {
                    switch (item.getType()) {
                        case "MP3":
                            audioUrls.add(item.getUrl());
                            break;
                        case "MP4":
                            videoUrls.add(item.getUrl());
                            break;
                        case "JPG":
                            imageUrls.add(item.getUrl());
                            break;
                    }
                }
                view.showProgress(false);
                view.showContent(true);
                view.setAudioEnabled(!audioUrls.isEmpty());
                view.setVideoEnabled(!videoUrls.isEmpty());
                view.setImageEnabled(!imageUrls.isEmpty());
                if (!items.isEmpty()) {
                    view.showMultimedia();
                }
            }

            @Override
            public void onError(Throwable error) {
                view.showProgress(false);
                view.showRetry(true);
            }
        });
    }

    public void retry() {
        start();
    }

    /**
     * The position is the event's; an event without a readable one hides the map.
     */
    public void onMapReady() {
        LatLng point = null;
        if (evento.getLatitud() != null && evento.getLongitud() != null) {
            try {
                point = new LatLng(Double.parseDouble(evento.getLatitud()), Double.parseDouble(evento.getLongitud()));
            } catch (NumberFormatException e) {
                // Empty or unreadable: no position
            }
        }
        view.showLocation(point, evento.getPrecision());
    }

    public ArrayList<String> audioUrls() {
        return audioUrls;
    }

    public ArrayList<String> videoUrls() {
        return videoUrls;
    }

    public ArrayList<String> imageUrls() {
        return imageUrls;
    }
}
