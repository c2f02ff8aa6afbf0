package com.ai.ipu.common.xml;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's XML library, which is not available: reads an XML document with dom4j.
 */
public class Dom4jHelper {

    private final Document document;

    public Dom4jHelper(InputStream in) throws Exception {
        document = new SAXReader().read(in);
    }

    /**
     * The root element's name mapped to the list of its child elements. Each child is a map that
     * holds its attributes under "name_attr", where name is the child's element name.
     */
    public Map<String, Object> getAll() {
        Element root = document.getRootElement();
        List<Map<String, Object>> children = new ArrayList<>();
        for (Element child : root.elements()) {
            Map<String, Object> attributes = new HashMap<>();
            for (Attribute attribute : child.attributes()) {
                attributes.put(attribute.getName(), attribute.getValue());
            }
            Map<String, Object> childMap = new HashMap<>();
            childMap.put(child.getName() + "_attr", attributes);
            children.add(childMap);
        }
        Map<String, Object> all = new HashMap<>();
        all.put(root.getName(), children);
        return all;
    }
}
