package app.repository;

import java.util.List;

import attachments.MediaItem;
import callback.ResponseCallback;

/**
 * Where a media list comes from.
 */
public interface MediaRepository {
    void getMedia(ResponseCallback<List<MediaItem>> callback);
}
