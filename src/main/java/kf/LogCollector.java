/*
 * Turns the EVENT lines of the app's log files into AlarmEntry objects and hands them to the
 * callback on the calling thread, or calls onEmpty when no line matches. Lines are split on " | ".
 * The timestamp gives the date and time, and parts 3 to 7 fill the rest; parts 4 to 7 are
 * optional.
 */
package kf;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gb.AlarmEntry;
import hf.LogCallback;

/**
 * Reads the events of the app's log files (DebugLogger: <files dir>/logs/*.txt, lines
 * "yyyyMMdd HHmmss | EVENT | user | fields...") in the order they were written. A limit below 0
 * keeps them all, otherwise the last limit ones.
 */
public class LogCollector {

    public void load(LogCallback callback, int limit) {
        List<AlarmEntry> entries = new ArrayList<>();
        File[] files = new File(RenvaTroApplication.getInstance().getFilesDir(), "logs").listFiles();
        if (files != null) {
            // Files are ordered by the text after the first underscore, compared as strings. A
            // name with no underscore gives indexOf -1, so the whole name is used. For example,
            // x_2.txt comes before a_3.txt.
            Arrays.sort(files, (first, second) -> first.getName().substring(first.getName().indexOf('_') + 1)
                    .compareTo(second.getName().substring(second.getName().indexOf('_') + 1)));
            for (File file : files) {
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] parts = line.split(" \\| ");
                        // At least four parts are needed. A 15-character stamp "yyyyMMdd HHmmss"
                        // gives the date as its first 8 characters and the time from index 9,
                        // which skips the space.
                        if (parts.length > 3 && parts[1].equals("EVENT") && parts[0].length() == 15) {
                            entries.add(new AlarmEntry(parts[0].substring(0, 8), parts[0].substring(9),
                                    field(parts, 4), parts[3], field(parts, 5), field(parts, 6), field(parts, 7)));
                        }
                    }
                } catch (IOException e) {
                    // A file that fails mid-read keeps the entries read from it before the error,
                    // and the remaining files still load.
                    e.printStackTrace();
                }
            }
        }
        if (limit >= 0 && entries.size() > limit) {
            // With 10 entries and limit 3, the view keeps indices 7 to 9. A limit of 0 keeps none,
            // so onEmpty is called.
            entries = entries.subList(entries.size() - limit, entries.size());
        }
        if (entries.isEmpty()) {
            callback.onEmpty();
        } else {
            callback.onData(entries);
        }
    }

    private static String field(String[] parts, int index) {
        // Trailing fields a line lacks become "".
        return index < parts.length ? parts[index] : "";
    }
}
