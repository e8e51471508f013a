package app.videorecord;

/**
 * Told which row of a VideoGroupAdapter list was tapped.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
