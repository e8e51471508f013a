/*
 * Callback reporting which list position and row view the user tapped.
 */
package app.polls;

import android.view.View;

public interface OnPollClickListener {
    public void onItemClick(int position, View v);
}
