/*
 * Starts a netty TCP server for persistent connections on a fixed port. Each accepted channel gets
 * a pipeline of idle detection, delimiter framing and a fresh TcpLongConnectHandler, so the
 * handler receives complete frames and reader-idle events. start creates the event loop groups and
 * blocks only until the bind completes. The groups keep serving until shutdown shuts them down
 * gracefully.
 */
package com.ai.ipu.collect.server.server.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.push.server.INettyServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.charset.StandardCharsets;

class TcpLongConnectNettyServer implements INettyServer {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpLongConnectNettyServer.class);
    private static final String TCP_DELIMITER = CommonConfig.getTcpDelimiter();
    /**
     * Seconds without a read before TcpLongConnectHandler counts one missed heartbeat.
     */
    private static final int READER_IDLE_SECONDS = 60;

    private final int port;
    /**
     * Created in start and null until then; shutdown checks for that.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    TcpLongConnectNettyServer(int tcpLongConnectPort) {
        port = tcpLongConnectPort;
    }

    @Override
    public void start() throws Exception {
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap serverBootstrap = new ServerBootstrap();
        // TCP_NODELAY sends short heartbeat echoes and acks without waiting to coalesce them with
        // later data.
        serverBootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) {
                        // Placed first so every inbound read resets the idle timer before framing;
                        // the zeros disable write and all-idle checks, leaving only reader
                        // idleness.
                        ch.pipeline().addLast(new IdleStateHandler(READER_IDLE_SECONDS, 0, 0));
                        // Splits the stream on the configured delimiter and drops the delimiter
                        // from each frame. A stretch longer than the configured maximum without a
                        // delimiter is rejected by the decoder rather than buffered without bound.
                        ch.pipeline().addLast(new DelimiterBasedFrameDecoder(CommonConfig.getMaxFrameLength(), Unpooled.copiedBuffer(TCP_DELIMITER.getBytes(StandardCharsets.UTF_8))));
                        ch.pipeline().addLast(new TcpLongConnectHandler());
                    }
                });

        // sync waits for the bind, so start returns only once the port is listening or the bind
        // has failed.
        ChannelFuture channelFuture = serverBootstrap.bind(port).sync();
        if (channelFuture.isSuccess()) {
            LOGGER.info(String.format("TCP长连接服务启动成功， 端口号为：%d", port));
        } else {
            LOGGER.error(String.format("TCP长连接服务启动失败， 端口号为：%d, 请查看日志！", port));
        }
    }

    @Override
    public void shutdown() {

        // The null checks allow shutdown before start; a graceful shutdown lets queued tasks
        // finish before the threads stop.
        if (bossGroup != null)
            bossGroup.shutdownGracefully();

        if (workerGroup != null)
            workerGroup.shutdownGracefully();

    }

    public int getPort() {
        return port;
    }
}
