/*
 * Holds shared constants for the collector: key strings, message delimiters and fixed sizes. The
 * private constructor means the class cannot be instantiated.
 */
package com.ai.ipu.collect.server.util;

public class Constant {
    public static final String OMNIPOTENT = "Omnipotent";
    public static final int NUM_2 = 2;
    public static final int BINARY_1024 = 1024;
    public static final int INITIAL_CAPACITY = 16;
    public static final String URL = "/ipu/protocol";
    public static final String DATA_KEY = "data";

    public static final String COMMON_CONFIG = "common";
    public static final String RCV_BUF_ALLOCATOR = "rcv.buf.allocator";

    public static final String TOPIC = "topic";

    public static final String TCP_HEART_BEAT = "tcp.heart.beat";
    public static final String TCP_DELIMITER = "tcp.delimiter";
    public static final String TOPIC_BAK = "topic.bak";
    public static final String BASE64_FLAG = "base64.flag";
    public static final String MQTT_NEED_VALID = "mqtt.need.valid";
    public static final String MQTT_USER_NAME = "mqtt.user.name";
    public static final String MQTT_PASSWORD = "mqtt.password";
    /**
     * This is a regular expression, not a literal. String.split with it splits at each pipe
     * character, so "a|b" becomes "a" and "b".
     */
    public static final String SPLIT_STRING = "\\|";
    public static final String SPLIT_DASH = "-";
    public static final String IPU_VERIFY_CONF_FILE = "ipu.verify.conf.file";
    public static final String MAX_FRAME_LENGTH = "max.frame.length";
    public static final String ACK_MESSAGE = "ack.message";

    public static final String MESSAGE_KEY_WORD = "message.key.word";
    /**
     * The hash sign has no special meaning in a regular expression, so this delimiter also works
     * unchanged with String.split.
     */
    public static final String MESSAGE_SPLIT = "###";

    private Constant() {
    }
}
