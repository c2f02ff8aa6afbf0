/*
 * Wraps a TcpNettyServer, which treats each burst of bytes from a connection as one message, as a
 * lazily created, process-wide instance for one port. start checks the license and then binds the
 * port, and shutdown releases the netty event loop groups.
 */
package com.ai.ipu.collect.server.server.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.a.LicenseChecker;
import com.ai.ipu.push.server.INettyServer;

public class IpuTcpServer implements INettyServer {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(IpuTcpServer.class);

    private TcpNettyServer nettyServer;
    // tcp服务启动端口
    private int serverPort;
    private static IpuTcpServer ipuServer;

    private IpuTcpServer() {
    }

    /**
     * 创建server对象
     */
    public static IpuTcpServer getInstance(int serverPort) {
        // Only the first call's port is used; later calls return the existing instance unchanged.
        if (ipuServer == null) {
            ipuServer = new IpuTcpServer();
            ipuServer.nettyServer = new TcpNettyServer(serverPort);
            ipuServer.serverPort = serverPort;
        }
        return ipuServer;
    }

    /**
     * LicenseChecker.init() runs before the netty server starts. A failure is only logged, not rethrown.
     */
    @Override
    public void start() {
        try {
            LicenseChecker.init();
            nettyServer.start();
        } catch (Exception e) {
            LOGGER.error(String.format("%d启动异常", serverPort), e);
        }
    }

    @Override
    public void shutdown() {
        if(nettyServer!=null){
            nettyServer.shutdown();
        }
    }
}
