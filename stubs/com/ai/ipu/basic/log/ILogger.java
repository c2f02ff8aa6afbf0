package com.ai.ipu.basic.log;

/**
 * Stand-in for the maker's logging library, which is not available: the logger that the collect
 * server calls. {@link IpuLoggerFactory} hands it on to slf4j.
 */
public interface ILogger {

    void debug(String message);

    void info(String message);

    void error(String message);

    void error(String message, Throwable throwable);
}
