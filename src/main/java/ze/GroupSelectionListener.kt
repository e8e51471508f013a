package ze

/**
 * What the group screen opens: the name, the tile layout and the cameras of the group.
 */
interface GroupSelectionListener {
    fun onGroupNameRequested()
    fun onViewTypeRequested()
    fun showCameraSelection()
}
