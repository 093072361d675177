package net.oauth;

import java.util.Map;
import java.util.Set;

/**
 * Source of OAuth consumer settings: the two lookups ConsumerProperties makes on its store.
 */
public interface ConfigProvider {

    Set<Map.Entry<Object, Object>> entrySet();

    String getProperty(String s);

}
