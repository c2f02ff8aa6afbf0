package com.ai.ipu.push.server.config;

import java.util.Map;

/**
 * Stand-in for the maker's push server library, which is not available: a configuration whose
 * entries the subclass loads once, when it is created. Each entry maps a key to its attributes.
 */
public abstract class AbstractConfig {

    private final Map<String, ?> config;

    protected AbstractConfig() throws Exception {
        config = loadConfig();
    }

    protected abstract Map<String, ?> loadConfig() throws Exception;

    /**
     * That attribute of the key's entry, or null when the key or the attribute is absent.
     */
    public String getAttrValue(String key, String attr) {
        Object entry = config.get(key);
        if (!(entry instanceof Map)) {
            return null;
        }
        Object value = ((Map<?, ?>) entry).get(attr);
        return value == null ? null : value.toString();
    }
}
