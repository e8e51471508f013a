package ze

/**
 * The tile layout screen's host. View types are 1 (one tile), 2 (four) and 3 (six).
 */
interface ViewTypeListener {
    fun getViewType(): Int
    fun onViewTypeSelected(viewType: Int)
    fun onViewTypeConfirmed(viewType: Int)
    fun onEditGroupName()
}
