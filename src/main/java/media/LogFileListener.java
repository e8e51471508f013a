package media;

import java.io.File;

/**
 * Hears of each log file LogFileCopier has ready to upload, or of the error code of one it could
 * not prepare.
 */
public interface LogFileListener {
    void onFileReady(File file);

    void onError(int error);
}
