package com.ai.ipu.collect.server.message.transform;

/**
 * 转换Message
 */
interface MessageTransform {
	/**
	 * transform message开始
	 *
	 * @param message message
	 */
	void transformMessageStart(String message);

	/**
	 * 处理转换Message之中
	 *
	 * @param message message
	 * @return String[] {topic, message}
	 */
	String[] transformMessage(String message);

	/**
	 * 处理转换Message结束
	 *
	 * @param message message
	 */
	void transformMessageEnd(String message);

	/**
	 * transform message失败
	 *
	 * @param message message
	 * @param e 异常
	 */
	void transformMessageFailed(String message, Exception e);
}
