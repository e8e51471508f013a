package util;

/**
 * Query strings for the server's URLs and the parsing of the values that come back in them.
 */
public class QueryBuilder {

    /**
     * Returns value as an int, or defaultValue when value is null, blank or not a whole number.
     */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
