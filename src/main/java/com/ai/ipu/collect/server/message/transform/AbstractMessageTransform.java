/*
 * Splits an incoming message into a topic and the message itself, with debug logging around the
 * step. A JSON message takes its topic from the configured key word, or from "topic" when that is
 * missing or empty, and text that fails to parse takes the part before "###".
 */
package com.ai.ipu.collect.server.message.transform;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.alibaba.fastjson.JSON;

public abstract class AbstractMessageTransform implements MessageTransform {
	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(AbstractMessageTransform.class);

	@Override
	public void transformMessageStart(String message) {
		LOGGER.debug(String.format("Transform Message Start。。。message: %s", message));
	}

	@Override
	public String[] transformMessage(String message) {
		// If a non-JSON message has no "###", the substring call in the catch throws, and that
		// exception leaves this method.
		try {
			String topic = JSON.parseObject(message).getString(CommonConfig.getMessageKeyWord());
			if (topic == null || "".equals(topic)) {
				topic = JSON.parseObject(message).getString("topic");
			}

			return new String[] { topic, message };
		} catch (Exception e) {
			// 非JSON消息，topic为"###"之前的部分
			String topic = message.substring(0, message.indexOf("###"));
			return new String[] { topic, message };
		}
	}

	@Override
	public void transformMessageEnd(String message) {
		LOGGER.debug(String.format("Transform Message End。。。message: %s", message));
	}

	@Override
	public void transformMessageFailed(String message, Exception e) {
		LOGGER.debug(String.format("Transform Message Failed。。。message: %s, exception: %s", message, e.getMessage()));
	}
}
