package attachments;

/**
 * A media file of an event on the server: its kind (JPG, MP4 or MP3) and where it is.
 */
public class MediaItem {

    private String type;
    private String url;

    public MediaItem(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return url;
    }
}
