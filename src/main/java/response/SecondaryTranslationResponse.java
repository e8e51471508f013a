package response;

import java.util.HashMap;

/**
 * The server's secondary texts by key.
 */
public class SecondaryTranslationResponse extends HashMap<String, String> {
}
