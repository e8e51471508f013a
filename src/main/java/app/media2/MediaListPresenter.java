/*
 * Loads an event's media through the use case and sorts the returned paths into video, image and
 * audio lists. It then drives a MediaView to show loading, error and content, the menu entries
 * that match, the event's map area and its address. attachView must run before loadItems,
 * showMapLocation or the address callback, since each of them calls the view. The three path lists
 * are only built by categorize, so the getters return null until the first successful load.
 */
package app.media2;

import com.google.android.gms.maps.model.LatLng;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.ArrayList;
import java.util.List;

import callback.ResponseCallback;
import attachments.MediaItem;
import usecase.IamHereDetailUseCase;
import model.Evento;
import app.utils.AddressListener;

public class MediaListPresenter {

    private MediaView view;
    private IamHereDetailUseCase repository;
    private ArrayList<String> videoPaths, jpgPaths, mp3Paths;

    /**
     * Static, so every presenter shares it and each construction overwrites the previous event.
     */
    public static Evento searchParams;

    /**
     * Prepends the localized address label and ": " to the found result before handing it to the
     * view.
     */
    AddressListener addressListener = new AddressListener(){
        @Override
        public void onAddressFound(String result) {
            String strAddress = RenvaTroApplication.getInstance().getResources().getString(R.string.address) + ": " ;
            strAddress += result;
            view.showAddress(strAddress);
        }
    };

    public MediaListPresenter(IamHereDetailUseCase repository, Evento params) {
        this.repository = repository;
        searchParams = params;
    }

    // Clasifica los items por el tipo en una lista
    public void categorize(List<MediaItem> items) {
        // Fresh lists on each call, so a reload never keeps paths from an earlier result; types
        // other than JPG, MP3 and MP4 are dropped.
        videoPaths = new ArrayList<>();
        jpgPaths = new ArrayList<>();
        mp3Paths = new ArrayList<>();

        for (MediaItem item : items) {
            switch (item.getType()) {
                case "JPG":
                    jpgPaths.add(item.getPath());
                    break;
                case "MP3":
                    mp3Paths.add(item.getPath());
                    break;
                case "MP4":
                    videoPaths.add(item.getPath());
                    break;
            }
        }
    }

    public void showMapLocation(){
        String latitude,longitude;
        String  radius;

        // The map needs all three values non-empty; the radius is parsed as a float and truncated,
        // so "150.7" gives 150, and otherwise the map is shown with no location and radius 0.
        latitude = searchParams.getLatitude();
        longitude = searchParams.getLongitude();
        radius = searchParams.getRadius();

        //Se muestra el mapa
        if (!latitude.equals("") && !longitude.equals("") && !radius.equals("")){
            view.showMap(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)), (int)Float.parseFloat(radius));
        }else{
            view.showMap(null,0L);
        }
    }

    // Muestra los elementos sobre la vista
    public void loadItems(){
        view.setLoading(true);
        view.setContentVisible(false);

        // onComplete does nothing here, so the loading indicator is cleared in onSuccess and
        // onError instead.
        repository.getMedia(new ResponseCallback<List<MediaItem>>() {
            @Override
            public void onComplete() {
            }
            @Override
            public void onSuccess(List<MediaItem> mediaItems) {
                // categorize must run before updateViews, which reads the three lists.
                categorize(mediaItems);
                updateViews();
                view.setLoading(false);
                view.setContentVisible(true);
            }
            @Override
            public void onError(Throwable throwable) {
                view.setLoading(false);
                view.setError(true);
            }
        });
    }

    // GETTERS
    public ArrayList<String> getMp3Paths() { return mp3Paths; }
    public ArrayList<String> getJpgPaths() { return jpgPaths; }
    public ArrayList<String> getMp4Paths() { return videoPaths; }

    // Recarga todo el contenido
    public void reload() {
        loadItems();
    }

    // Actualiza las vistas según los elementos hallados
    public void updateViews() {
        // refreshMenu runs only when at least one category has paths; for example, images alone
        // make photos visible, hide video and audio, and refresh, while an empty result hides all
        // three without a refresh.
        boolean updateMenu = false;
        // Mostrar/esconder opción de "Videos" en el menú
        if (videoPaths.size() > 0) {
            view.setVideoVisible(true);
            updateMenu = true;
        } else {
            view.setVideoVisible(false);
        }
        // Mostrar/esconder opción de "Audios" en el menú
        if (mp3Paths.size() > 0) {
            view.setAudioVisible(true);
            updateMenu = true;
        } else {
            view.setAudioVisible(false);
        }
        // Mostrar/esconder opción de "Imágenes" en el menú
        if (jpgPaths.size() > 0) {
            view.setPhotosVisible(true);
            updateMenu = true;
        } else {
            view.setPhotosVisible(false);
        }

        if (updateMenu) {
            view.refreshMenu();
        }
    }

    public void attachView(MediaView view) {
        this.view = view;
    }

}
