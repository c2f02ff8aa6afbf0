package com.ai.ipu.push.server;

/**
 * Stand-in for the maker's push server library, which is not available: a server that can be
 * started and shut down.
 */
public interface INettyServer {

    void start() throws Exception;

    void shutdown();
}
