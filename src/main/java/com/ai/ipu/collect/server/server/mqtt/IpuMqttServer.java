/*
 * Wraps one MqttServer as a lazily created, process-wide instance bound to a single port with SSL
 * off. Callers get it through getInstance, then call start, which runs the license check before
 * the MQTT server starts; an exception from either step is logged with the port instead of
 * propagating. shutdown stops the wrapped server.
 */
package com.ai.ipu.collect.server.server.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.a.LicenseChecker;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.mqtt.MqttServer;

public class IpuMqttServer implements INettyServer {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(IpuMqttServer.class);

    private MqttServer nettyServer;
    // mqtt服务启动端口
    private int serverPort;
    // 用于区分是否启用ssl加密，0为不启用ssl加密
    private static final int SSL = 0;
    private static IpuMqttServer ipuServer;

    private IpuMqttServer() {
    }

    /**
     * 创建server对象
     */
    public static IpuMqttServer getInstance(int serverPort) {
        // Only the first call builds the instance. A later call with a different port still
        // returns the server bound to the first port: getInstance(1883) then getInstance(1884)
        // both yield the 1883 server.
        if (ipuServer == null) {
            ipuServer = new IpuMqttServer();
            ipuServer.nettyServer = new MqttServer(serverPort, SSL);
            ipuServer.serverPort = serverPort;
        }
        return ipuServer;
    }

    /**
     * LicenseChecker.init() runs before the MQTT server starts. Any failure is logged with the port and not
     * rethrown.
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
