package com.ai.ipu.basic.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the maker's file library, which is not available: loads a properties file from the
 * classpath, as UTF-8.
 */
public class PropertiesHelper {

    private final Map<String, Object> proMap = new HashMap<>();

    /**
     * @throws IOException when the file is not on the classpath
     */
    public PropertiesHelper(String fileName) throws IOException {
        InputStream in = PropertiesHelper.class.getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            throw new IOException(fileName + " not found on the classpath");
        }
        Properties properties = new Properties();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        for (String name : properties.stringPropertyNames()) {
            proMap.put(name, properties.getProperty(name));
        }
    }

    public Object get(String key) {
        return proMap.get(key);
    }

    public Map<String, Object> getProMap() {
        return proMap;
    }
}
