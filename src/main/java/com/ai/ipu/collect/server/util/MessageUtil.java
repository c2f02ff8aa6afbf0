package com.ai.ipu.collect.server.util;

import com.ai.ipu.collect.server.config.CommonConfig;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Message transport encoding: Base64 over UTF-8 when base64.flag is true, else the text unchanged.
 */
public final class MessageUtil {

    private MessageUtil() {
    }

    /**
     * Decodes received data.
     */
    public static String getDecodeContent(String content) {
        if (CommonConfig.hasBase64Flag()) {
            return new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
        }
        return content;
    }

    /**
     * Encodes data to be sent.
     */
    public static String getEncodeContent(String content) {
        if (CommonConfig.hasBase64Flag()) {
            return Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
        }
        return content;
    }
}
