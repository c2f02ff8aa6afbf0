/*
 * Maps message action names to their attributes, read from message-action.xml on the classpath.
 * loadConfig returns a map keyed by each action element's name attribute, with that element's
 * attribute map as the value. getClassName and isFlush look up the class and isflush attributes
 * through getAttrValue on a singleton created on first use.
 */
package com.ai.ipu.collect.server.message.deal;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.util.Constant;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.push.server.config.AbstractConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置管理
 *
 */
public class MessageActionConfig extends AbstractConfig {

    private static final String CONFIG_FILE = "message-action.xml";

    private static final String ROOT_PATH = "actions";

    private static final String ACTION = "action";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_CLASS = "class";

    private static final String ATTR_IS_FLUSH = "isflush";

    private static MessageActionConfig INSTANCE;

    /**
     * constructor
     */
    private MessageActionConfig() throws Exception {
    }

    /**
     * 获取实例
     */
    private static MessageActionConfig getInstance() throws Exception {
        if (INSTANCE == null) {
            INSTANCE = new MessageActionConfig();
        }
        return INSTANCE;
    }

    /**
     * 获取action指定的类，格式为完整类名
     */
    static String getClassName(String key) throws Exception {
        return getInstance().getAttrValue(key, ATTR_CLASS);
    }

    /**
     * isFlush
     */
    public static boolean isFlush(String key) throws Exception {
        String isFlush = getInstance().getAttrValue(key, ATTR_IS_FLUSH);
        // Missing or empty isflush means true; "false" or any other non-"true" text means false.
        return  StringUtil.isEmpty(isFlush) ? true : Boolean.parseBoolean(isFlush);
    }
    /**
     *loadConfig
     */
    @Override
    protected Map<String, ?> loadConfig() throws Exception {
        // 读取配置文件message-action.xml
        if(null == getClass().getClassLoader().getResource(CONFIG_FILE)){
            // A missing file gives an empty action map instead of an error.
            return new HashMap<>(Constant.INITIAL_CAPACITY);
        }
        Dom4jHelper dh = new Dom4jHelper(getClass().getClassLoader().getResourceAsStream(CONFIG_FILE));

        // 将xml文件内的配置项放入map中
        Map<String, Object> originData = dh.getAll();

        Map<String, Object> attrsMap;

        // actions标签下的action标签列表
        List<Map<String, Object>> datas = (List<Map<String, Object>>) originData.get(ROOT_PATH);
        Map<String, Object> datasMap = new HashMap<>(Constant.INITIAL_CAPACITY);
        // Each entry is one action element under actions; a missing actions element leaves datas
        // null.
        for (Map<String, Object> data : datas) {
            // Attributes are stored under the element name plus "_attr", here "action_attr".
            attrsMap = (Map<String, Object>) data.get(ACTION + "_attr");
            // 使用节点中的name属性作为key值，放入自定义配置map中
            datasMap.put((String) attrsMap.get(ATTR_NAME), attrsMap);
        }

        return datasMap;
    }
}
