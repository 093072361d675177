/*
 * Adapts a java.util.Properties object to ConfigProvider by handing both entry listing and key
 * lookup straight to the wrapped instance.
 */
package net.oauth.propties;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.oauth.ConfigProvider;

public class PropertiesProvider implements ConfigProvider {

    private final Properties prop;

    public PropertiesProvider(Properties prop) { this.prop = prop; }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return prop.entrySet();
    }

    @Override
    public String getProperty(String s) {
        // Yields null when neither the properties nor their defaults hold the key.
        return this.prop.getProperty(s);
    }

}
