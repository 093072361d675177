package net.oauth.propties;

import java.util.Map;
import java.util.Properties;

import net.oauth.ConfigProvider;

/**
 * Consumer settings from a Map. It is a Properties, so the stock ConsumerProperties(Properties)
 * takes it; entrySet and getProperty come from Properties.
 */
public class MapProvider extends Properties implements ConfigProvider {

    private static final long serialVersionUID = 1L;

    public MapProvider(Map<String, String> map) {
        // Null keys or values cannot be stored in a Properties; they are left out.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

}
