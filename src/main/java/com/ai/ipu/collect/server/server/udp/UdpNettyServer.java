/*
 * Binds a Netty NIO datagram channel on the given port and puts a new UdpMessageHandler in its
 * pipeline. Received datagrams are read into fixed-size buffers sized from CommonConfig, and
 * broadcast is enabled. The event loop group is created in start and shut down gracefully in
 * shutdown, so shutdown stops nothing until start has run.
 */
package com.ai.ipu.collect.server.server.udp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.push.server.INettyServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

class UdpNettyServer implements INettyServer {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(UdpNettyServer.class);

    private final int udpPort;
    private EventLoopGroup eventLoopGroup;

    UdpNettyServer(int udpPort) {
        this.udpPort = udpPort;
    }

    /**
     * 启动
     */
    @Override
    public void start() throws Exception {
        eventLoopGroup = new NioEventLoopGroup();
        final Bootstrap bootstrap = new Bootstrap();
        // FixedRecvByteBufAllocator gives each read a buffer of the configured size, so a datagram
        // longer than that size does not fit in a single buffer.
        bootstrap.group(eventLoopGroup)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true)
                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(CommonConfig.getRcvBufAllocator()))
                .handler(new ChannelInitializer<NioDatagramChannel>() {
                    @Override
                    protected void initChannel(NioDatagramChannel ch) {
                        ch.pipeline().addLast(new UdpMessageHandler());
                    }
                });

        // sync blocks until the bind completes and rethrows the cause if the bind failed. That
        // exception reaches IpuUdpServer.start.
        ChannelFuture channelFuture = bootstrap.bind(udpPort).sync();
        if (channelFuture.isSuccess()) {
            LOGGER.info(String.format("UDP服务启动成功， 端口号为：%d", udpPort));
        } else {
            LOGGER.error(String.format("UDP服务启动失败， 端口号为：%d, 请查看日志！", udpPort));
        }
    }

    /**
     * 停止
     */
    @Override
    public void shutdown() {
        // The group is null until start has run, so calling shutdown first does nothing.
        if (eventLoopGroup != null) {
            eventLoopGroup.shutdownGracefully();
        }
    }

    public int getUdpPort() {
        return udpPort;
    }
}
