package text;

import com.renvatro.android.smartpanicsNG.application.ReaderConfig;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.Map;

/**
 * The account's own wording for the app's texts. The server's translations map a text as the app
 * shows it to the account's text; the main translation wins over the secondary one, and a text
 * neither has stays as it is.
 */
public class ResourceText {

    public static String translate(String text) {
        ReaderConfig readerConfig = RenvaTroApplication.getReaderConfig();
        if (text == null || readerConfig == null) {
            return text;
        }
        String translated = lookUp(readerConfig.getTranslation(), text);
        if (translated == null) {
            translated = lookUp(readerConfig.getSecondaryTranslation(), text);
        }
        return translated == null ? text : translated;
    }

    public static String format(String text) {
        return translate(text);
    }

    public static CharSequence toCharSequence(String text) {
        return translate(text);
    }

    private static String lookUp(Map<String, String> translations, String text) {
        if (translations == null) {
            return null;
        }
        String translated = translations.get(text);
        return translated == null || translated.isEmpty() ? null : translated;
    }
}
