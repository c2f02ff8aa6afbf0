package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's logging library, which is not available: creates an {@link ILogger}
 * that hands each call on to the slf4j logger of the same class.
 */
public final class IpuLoggerFactory {

    private IpuLoggerFactory() {
    }

    public static ILogger createLogger(Class<?> clazz) {
        final Logger logger = LoggerFactory.getLogger(clazz);
        return new ILogger() {
            @Override
            public void debug(String message) {
                logger.debug(message);
            }

            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(String message) {
                logger.error(message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                logger.error(message, throwable);
            }
        };
    }
}
