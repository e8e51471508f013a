/*
 * Captures the generic type List<? extends VideoItem> at runtime so Gson can turn a JSON array
 * into video items.
 */
package camera.ui;

import java.util.List;

import com.google.gson.reflect.TypeToken;

import com.renvatro.android.smartpanicsNG.domain.video.VideoItem;

public final class CameraListType extends TypeToken<List<? extends VideoItem>> {
    CameraListType() {
    }
}
