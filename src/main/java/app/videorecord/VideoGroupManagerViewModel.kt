/*
 * Holds the editing state for one video group, which is either new (NEW_GROUP, true by default) or
 * the existing entry at VIDEO_GROUP_POSITION, both read from the SavedStateHandle. On construction
 * it loads all groups and cameras from VideoGroupStore and caches them as Gson JSON. Changes to a
 * new group stay on newVideoGroup until assignCamerasToGroup saves them. Changes to an existing
 * group are written to the store at once inside viewModelScope coroutines. deleteGroup removes the
 * current group and saves the list.
 */
package app.videorecord

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.storage.VideoGroupStore
import com.google.gson.Gson
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup
import com.renvatro.android.smartpanicsNG.domain.video.VideoItem
import kotlinx.coroutines.launch

class VideoGroupManagerViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {

    companion object {
        const val VIDEO_GROUP_POSITION = "com.renvatro.android.AlertaDelta2.videoGroupPosition"
        const val NEW_GROUP = "com.renvatro.android.AlertaDelta2.newGroup"
    }

    private var newGroup: Boolean = true
    private var currentPosition: Int = -1

    private var videoGroups: ArrayList<VideoGroup> = arrayListOf()
    private var newVideoGroup = VideoGroup()
    private var currentVideoGroup: VideoGroup? = null

    private var groupName: String = ""
    private var allCameras: List<VideoItem> = emptyList()
    private var currentGroupJson: String =  ""
    private var allCamerasJson: String =  ""


    init {
        // Load state from saved state handler
        loadState()
    }

    private fun loadState() {
        newGroup = savedStateHandle[NEW_GROUP] ?: true
        currentPosition = savedStateHandle[VIDEO_GROUP_POSITION] ?: -1

        videoGroups = VideoGroupStore.getVideoGroups()
        allCameras = VideoGroupStore.getCameras() ?: emptyList()

        // Gson turns an empty camera list into "[]". The empty string is used only if toJson
        // returns null.
        allCamerasJson = toJson(allCameras) ?: ""

        if (currentPosition >= 0) {
            currentVideoGroup = videoGroups[currentPosition]
            currentGroupJson = toJson(currentVideoGroup!!.group) ?: ""
        }
    }

    private fun toJson(listItems: List<VideoItem>): String? {
        return Gson().toJson(listItems)
    }

    /**
     * A new group is appended on the first call only; an existing one replaces the entry at
     * currentPosition.
     */
    private fun saveGroups() {
        if (newGroup) {
            // The identity check keeps repeated saves from appending the same new group again. For
            // example, a second assignCamerasToGroup call finds the group already in the list and
            // only rewrites the store.
            if (videoGroups.none { it === newVideoGroup }) videoGroups.add(newVideoGroup)
        } else {
            // Needs a valid currentPosition and a non-null currentVideoGroup, so this branch works
            // only when the screen was opened on an existing group.
            videoGroups[currentPosition] = currentVideoGroup!!
        }
        VideoGroupStore.saveVideoGroups(videoGroups)
    }

    fun assignCamerasToGroup(cameras: List<VideoItem>) {
        if (newGroup) {
            // Copying the list keeps later changes to the caller's list out of the group.
            newVideoGroup.group = ArrayList(cameras)
        } else {
            currentVideoGroup?.group = ArrayList(cameras)
            // Only an existing group's cached JSON is refreshed. For a new group, currentGroupJson
            // stays empty.
            currentGroupJson = toJson(ArrayList(cameras)) ?: ""
        }
        // viewModelScope uses the main dispatcher, so the save runs on the main thread once the
        // coroutine starts.
        viewModelScope.launch {
            saveGroups()
        }
    }

    fun deleteGroup() {
        // Matches by equals. When currentVideoGroup is null, nothing is removed, but the list is
        // still saved.
        videoGroups.remove(element = currentVideoGroup)
        VideoGroupStore.saveVideoGroups(videoGroups)

    }

    fun editGroupName(name: String) : Boolean {
        if (newGroup) {
            // A new group's name is written to the store only when assignCamerasToGroup later
            // calls saveGroups.
            newVideoGroup.groupName = name
        } else {
            viewModelScope.launch {
                getCurrentVideoGroup()?.groupName = name

                saveGroups()
            }
        }

        // Always returns true, whichever branch ran.
        return true
    }

    fun getAllCamerasJson(): String {
        return allCamerasJson
    }

    fun getCurrentVideoGroup(): VideoGroup? {
        return currentVideoGroup
    }

    fun getCurrentGroupJson(): String {
        return currentGroupJson
    }

    fun getNewGroup(): Boolean {
        return newGroup
    }

    fun setViewType(viewType: Int) : Boolean {

        if (newGroup) {
            // As with the name, a new group's view type is stored only on the next saveGroups
            // call.
            newVideoGroup.viewType = viewType
        } else {
            viewModelScope.launch {
                getCurrentVideoGroup()?.viewType = viewType

                saveGroups()
            }
        }
        return true
    }

}
