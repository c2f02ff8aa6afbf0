/*
 * Loads common.properties once, in the static initializer, and serves its entries through typed
 * static getters. The required "topic" value is split on "|" into an array; a missing topic or an
 * unreadable file makes the process exit with -1 while the class is initialized. All other getters
 * read an unmodifiable view of the properties map and return null, throw, or apply a coded default
 * when a key is absent, as each getter shows.
 */
package com.ai.ipu.collect.server.config;

import com.ai.ipu.basic.file.PropertiesHelper;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.util.Constant;
import com.ai.ipu.collect.server.util.MessageUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * common config
 *
 */
public final class CommonConfig {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(CommonConfig.class);

    /**
     * propertyMap
     */
    private static Map<String, Object> propertyMap;

    /**
     * topic
     */
    private static String[] topics;

    static {
        try {
            PropertiesHelper config = new PropertiesHelper("common.properties");
            // 获取topics并转换为数组
            String topic = (String) config.get("topic");
            // Exiting here keeps the split below from running on a null topic.
            if (topic == null) {
                LOGGER.error("Topic不能为空。");
                System.exit(-1);
            }
            // The pipe is escaped because split takes a regular expression; "a|b" becomes {"a",
            // "b"}.
            topics = topic.split("\\|");
            // Callers reach this map through getPropertyMap, and the view rejects changes made
            // through it.
            propertyMap = Collections.unmodifiableMap(config.getProMap());
        } catch (IOException e) {
            LOGGER.error(String.format("%s自定义配置文件未定义", "common"), e);
            System.exit(-1);
        }
    }

    private CommonConfig() {

    }

    /**
     * getTopics </br>
     */
    public static String[] getTopics() {
        // Returns a copy so callers cannot change the shared topic array.
        return topics.clone();
    }

    /**
     * get message key word </br>
     */
    public static String getMessageKeyWord() {
        // Defaults to "topic" when the key is absent.
        String messageKeyWord = (String) propertyMap.get("message.key.word");
        if (messageKeyWord == null) {
            return "topic";
        }
        return messageKeyWord;
    }

    /**
     * get Ipu Verify Conf File </br>
     */
    public static String getIpuVerifyConfFile() {
        return (String) propertyMap.get("ipu.verify.conf.file");
    }


    /**
     * get max frame length </br>
     */
    public static int getMaxFrameLength() {
        String maxFrameLength = (String) propertyMap.get("max.frame.length");
        if (maxFrameLength == null) {
            // The setting is multiplied by Constant.BINARY_1024 twice, so an absent key behaves
            // like a setting of 1; a non-numeric value throws NumberFormatException.
            return 1 * Constant.BINARY_1024 * Constant.BINARY_1024;
        }
        return Integer.parseInt(maxFrameLength) * Constant.BINARY_1024 * Constant.BINARY_1024;
    }

    /**
     * get property map </br>
     */
    public static Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    /**
     * get rcv buf allocator </br>
     */
    public static int getRcvBufAllocator() {
        // No default: a missing key passes null to parseInt, which throws NumberFormatException.
        return Integer.parseInt((String) propertyMap.get("rcv.buf.allocator"));
    }

    /**
     * get tcp heart beat </br>
     */
    public static String getTcpHeartBeat() {
        return (String) propertyMap.get("tcp.heart.beat");
    }

    /**
     * get tcp delimiter </br>
     */
    public static String getTcpDelimiter() {
        return (String) propertyMap.get("tcp.delimiter");
    }

    /**
     * get topic bak </br>
     */
    public static String getTopicBak() {
        return (String) propertyMap.get("topic.bak");
    }

    /**
     * has base64 flag </br>
     */
    public static boolean hasBase64Flag() {
        // Absent or any value other than "true", ignoring case, gives false.
        return Boolean.parseBoolean((String) propertyMap.get("base64.flag"));
    }

    /**
     * mqtt need validated</br>
     */
    public static boolean hasMqttNeedValid() {
        return Boolean.parseBoolean((String) propertyMap.get("mqtt.need.valid"));
    }

    /**
     * get mqtt userName</br>
     */
    public static String getMqttUserName() {
        return (String) propertyMap.get("mqtt.user.name");
    }

    /**
     * get mqtt password</br>
     */
    public static String getMqttPassword() {
        return (String) propertyMap.get("mqtt.password");
    }

    /**
     * 获取Ack返回消息 
     */
    public static String getAckMessage() {
        String ackMessage = (String) propertyMap.get("ack.message");
        if (ackMessage == null) {
            // An absent key returns the empty string without encoding; a present value is passed
            // through MessageUtil.getEncodeContent.
            return "";
        }
        return MessageUtil.getEncodeContent(ackMessage);//使用encode编码
    }
}
