/*
 * Receives the outcome of a camera picker: the list of chosen cameras, or a cancel.
 */
package ze

import com.renvatro.android.smartpanicsNG.domain.video.VideoItem

interface CameraSelectionListener {
    fun onCamerasSelected(selectedCameras: List<VideoItem>)
    fun onCancel()
}
