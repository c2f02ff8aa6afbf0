/*
 * Starts a netty TCP server for short-lived connections on a fixed port, where each accepted
 * channel has only a new TcpHandler in its pipeline and so receives raw, unframed bytes. start
 * builds the boss group, which accepts connections, and the worker group, which serves them, then
 * waits for the bind. shutdown stops both groups.
 */
package com.ai.ipu.collect.server.server.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

class TcpNettyServer implements INettyServer {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpNettyServer.class);

    private final int port;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    TcpNettyServer(int tcpPort) {
        this.port = tcpPort;
    }

    @Override
    public void start() throws Exception {
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap serverBootstrap = new ServerBootstrap();
        serverBootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // A new handler per channel is required because TcpHandler keeps a
                        // per-connection buffer and overflow flag.
                        ch.pipeline().addLast(new TcpHandler());
                    }
                });

        // Blocks only until the bind finishes; the server keeps running on the worker threads
        // after start returns.
        ChannelFuture channelFuture = serverBootstrap.bind(port).sync();
        if (channelFuture.isSuccess()) {
            LOGGER.info(String.format("TCP服务启动成功， 端口号为：%d", port));
        } else {
            LOGGER.error(String.format("TCP服务启动失败， 端口号为：%d, 请查看日志！", port));
        }
    }

    @Override
    public void shutdown() {

        // Either group is still null if start was never called.
        if(bossGroup!=null)
            bossGroup.shutdownGracefully();

        if(workerGroup!=null)
            workerGroup.shutdownGracefully();

    }

    public int getPort() {
        return port;
    }
}
