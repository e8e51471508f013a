package detail;

import com.google.android.gms.maps.model.LatLng;

public interface IamHereDetailView {
    void showProgress(boolean visible);

    void showRetry(boolean visible);

    void showContent(boolean visible);

    void setAudioEnabled(boolean enabled);

    void setVideoEnabled(boolean enabled);

    void setImageEnabled(boolean enabled);

    void showMultimedia();

    /**
     * point is null when the event has no position; accuracy is in metres.
     */
    void showLocation(LatLng point, long accuracy);

    void showAddress(String location);
}
