/*
 * Base MessageDeal whose four lifecycle callbacks only log the key and message at debug level, so
 * subclasses override just the stages they need. The failure callback receives the exception but
 * logs only the key and message.
 */
package com.ai.ipu.collect.server.message.deal;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

/**
 * 抽象类实现接口
 */
public abstract class AbstractMessageDeal implements MessageDeal {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(AbstractMessageDeal.class);

    @Override
    public void dealMessageStart(String key, String message) {
        LOGGER.debug(String.format("Deal Message Start。。。key: %s, message: %s", key, message));
    }

    @Override
    public void dealMessage(String key, String message) {
        LOGGER.debug(String.format("Deal Message Ing。。。key: %s, message: %s", key, message));
    }

    @Override
    public void dealMessageEnd(String key, String message) {
        LOGGER.debug(String.format("Deal Message End。。。key: %s, message: %s", key, message));
    }

    @Override
    public void dealMessageFailed(String key, String message, Exception e) {
        LOGGER.debug(String.format("Deal Message Failed。。。key: %s, message: %s", key, message));
    }
}
