/*
 * Static entry point that runs one message through a transform's lifecycle: start, transform and
 * end, or the failed hook when any of these throws. The transform is the one set through
 * setDefaultMessageTransform, or else a lazily built DefaultMessageTransform. Instances built from
 * a class name are cached per name.
 */
package com.ai.ipu.collect.server.message.transform;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * MessageTransform管理
 */
public class MessageTransformManager {
	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(MessageTransformManager.class);
	/**
	 * Cache of transforms keyed by fully qualified class name, filled by createMessageTransform.
	 */
	private static final Map<String, MessageTransform> INSTANCES = new HashMap<>();
	private static MessageTransform defaultMessageTransform;

	private MessageTransformManager() {
		throw new RuntimeException("MessageTransformManager无法被实例化");
	}

	/**
	 * Loads the named class, builds it through InstanceManager and caches it. The second lookup
	 * inside the lock keeps two threads that both missed from each creating an instance.
	 */
	private static MessageTransform createMessageTransform(String className) throws Exception {
		MessageTransform messageTransform = INSTANCES.get(className);
		if (messageTransform == null) {
			synchronized (INSTANCES) {
				if (INSTANCES.get(className) == null) {
					Class<?> clazz = Class.forName(className);
					messageTransform = (MessageTransform) InstanceManager.createBean(clazz);
					INSTANCES.put(className, messageTransform);
				}
			}
		}
		return INSTANCES.get(className);
	}

	private static MessageTransform getDefaultMessageTransform() {
		if (defaultMessageTransform == null) {
			defaultMessageTransform = new DefaultMessageTransform();
		}
		return defaultMessageTransform;
	}

	/**
	 * 设置default的Message Transform
	 *
	 * @param defaultMessageTransform default message transform
	 */
	public static void setDefaultMessageTransform(MessageTransform defaultMessageTransform) {
		// Replaces the transform used by transformMessage from the next call on; passing null
		// brings back a new DefaultMessageTransform on the next lookup.
		MessageTransformManager.defaultMessageTransform = defaultMessageTransform;
	}

	/**
	 * Message Transform
	 *
	 * @param message message
	 * @return String[] {topic, message}
	 */
	public static String[] transformMessage(String message) {
		// Declared outside the try so the catch can tell whether a transform was obtained before
		// calling its failed hook.
		MessageTransform messageTransform = null;
		try {
			messageTransform = getDefaultMessageTransform();
			messageTransform.transformMessageStart(message);
			String[] transformResult = messageTransform.transformMessage(message);
			messageTransform.transformMessageEnd(message);
			return transformResult;
		} catch (Exception e) {
			LOGGER.error("Message定制化异常", e);
			if (messageTransform != null) {
				try {
					messageTransform.transformMessageFailed(message, e);
				} catch (Exception ex) {
					LOGGER.error(ex.getMessage(), ex);
				}
			}
		}
		// Reached only after an exception, giving callers a null topic with the original message
		// in the same two-element shape.
		return new String[] { null, message };
	}

}
