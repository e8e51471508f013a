package response;

import java.util.HashMap;

/**
 * The server's texts by key.
 */
public class TranslationResponse extends HashMap<String, String> {
}
