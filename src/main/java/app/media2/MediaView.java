package app.media2;

import com.google.android.gms.maps.model.LatLng;

public interface MediaView {
    void setVideoVisible(boolean visible); // Cambia visibilidad del menú de videos
    void setPhotosVisible(boolean visible); // Cambia visibilidad del menú de fotos
    void setAudioVisible(boolean visible); // Cambia la visibilidad del menú de audios

    /**
     * A null location with radius 0 means the search parameters carried no position.
     */
    void showMap(LatLng location, long radius);//Muestra el mapa en la posicion indicada
    void setLoading(boolean loading);
    void setError(boolean error);
    void setContentVisible(boolean visible);
    void refreshMenu(); // Actualiza el menú
    void showAddress(String strAddress);
}
