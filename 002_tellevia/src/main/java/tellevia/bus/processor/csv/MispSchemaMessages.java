/*
 * Looks up message texts by key in a resource bundle loaded once, and returns the key wrapped in
 * exclamation marks when the bundle has no such key.
 */
package tellevia.bus.processor.csv;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MispSchemaMessages {
    private static final String BUNDLE_NAME = "tellevia.bus.processor.csv.misp_schema_messages"; 

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Message String 取得
     * @param key Message key
     * @return message
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
