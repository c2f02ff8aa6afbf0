package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.server.http.IpuHttpServer;
import com.ai.ipu.collect.server.server.mqtt.IpuMqttServer;
import com.ai.ipu.collect.server.server.tcp.IpuTcpLongConnectServer;
import com.ai.ipu.collect.server.server.tcp.IpuTcpServer;
import com.ai.ipu.collect.server.server.udp.IpuUdpServer;

/**
 * Starts the five collect servers. It calls each start() itself, since the licence check takes the
 * caller of start() as the main class.
 */
public class CollectServerStart {

    private static final int HTTP_PORT = 8080;
    private static final int TCP_PORT = 9000;
    private static final int TCP_LONG_CONNECT_PORT = 9001;
    private static final int UDP_PORT = 9002;
    private static final int MQTT_PORT = 1883;

    public static void main(String[] args) {
        IpuHttpServer.getInstance(HTTP_PORT).start();
        IpuTcpServer.getInstance(TCP_PORT).start();
        IpuTcpLongConnectServer.getInstance(TCP_LONG_CONNECT_PORT).start();
        IpuUdpServer.getInstance(UDP_PORT).start();
        IpuMqttServer.getInstance(MQTT_PORT).start();
    }
}
