package ui

import android.view.View

/**
 * Hides the view but keeps its place in the layout.
 */
fun makeInvisible(view: View) {
    view.visibility = View.INVISIBLE
}
