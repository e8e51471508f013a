package ze

/**
 * The ways out of a camera-group screen: close the flow, go back a screen, or delete the group.
 */
interface VideoGroupNavigationListener {
    fun onFinish()
    fun onClose()
    fun onDone()
    fun onBackClick()

    /**
     * Deletes the group being edited and returns to the home screen.
     */
    fun onDeleteGroup()
}
