package app.view

import android.view.View

fun show(view: View) {
    view.visibility = View.VISIBLE
}

/**
 * Removes the view from the layout.
 */
fun hide(view: View) {
    view.visibility = View.GONE
}
