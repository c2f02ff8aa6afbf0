/*
 * Keeps one process-wide UDP server that wraps a UdpNettyServer bound to a single port. Its start
 * runs a license initialisation first and then starts the wrapped server, and its shutdown is
 * passed on to that server.
 */
package com.ai.ipu.collect.server.server.udp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;

public class IpuUdpServer implements INettyServer {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(IpuUdpServer.class);
    private int serverPort;
    private UdpNettyServer nettyServer;
    private static IpuUdpServer ipuServer;

    private IpuUdpServer() {
    }

    /**
     * The first call fixes the port, and later calls return that same instance whatever port they
     * pass.
     */
    public static IpuUdpServer getInstance(int serverPort) {
        if (ipuServer == null) {
            ipuServer = new IpuUdpServer();
            ipuServer.nettyServer = new UdpNettyServer(serverPort);
            ipuServer.serverPort = serverPort;
        }
        return ipuServer;
    }

    /**
     * 启动服务
     */
    @Override
    public void start() {
        // A failure in license initialisation or in binding is logged with the port and not
        // rethrown, so start returns normally to the caller.
        try {
            com.ai.ipu.collect.server.a.LicenseChecker.init();
            nettyServer.start();
        } catch (Exception e) {
            LOGGER.error(String.format("%d启动异常", serverPort), e);
        }
    }

    /**
     * 停止服务
     */
    @Override
    public void shutdown() {
        if (nettyServer != null) {
            nettyServer.shutdown();
        }
    }
}
