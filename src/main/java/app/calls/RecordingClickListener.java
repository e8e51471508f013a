package app.calls;

/**
 * Receives the position of the tapped recording row.
 */
public interface RecordingClickListener {
    void onRecordingClick(int position);
}
