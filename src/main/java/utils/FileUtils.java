/*
 * File checks; a file that is absent, a directory or zero bytes fails.
 */
package utils;

import java.io.File;

public class FileUtils {

    /**
     * True for an existing, non-empty file.
     */
    public static boolean isValid(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    public static boolean isValidFile(File file) {
        return isValid(file);
    }
}
