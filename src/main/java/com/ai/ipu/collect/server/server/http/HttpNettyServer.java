/*
 * Runs a Netty HTTP server on one port, with a boss group that accepts connections and a worker
 * group that serves them. Each accepted channel gets a pipeline that decodes requests, aggregates
 * them into full requests up to the configured maximum frame length, and encodes and compresses
 * responses. The full request is then passed to HttpRequestHandler. start creates both groups and
 * shutdown releases them; shutdown before start does nothing.
 */
package com.ai.ipu.collect.server.server.http;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.push.server.INettyServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;

class HttpNettyServer implements INettyServer {
	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(HttpNettyServer.class);

	private final int httpPort;

	/**
	 * Both groups are null until start runs, which is what the null checks in shutdown rely on.
	 */
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;

	HttpNettyServer(int httpPort) {
		this.httpPort = httpPort;
	}

	@Override
	public void start() throws Exception {
		bossGroup = new NioEventLoopGroup();
		workerGroup = new NioEventLoopGroup();

		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(SocketChannel ch) {
						// The aggregator must come after the decoder so that HttpRequestHandler
						// receives a FullHttpRequest. Each channel gets its own handler because
						// the handler keeps the current request in a field.
						ChannelPipeline pipeline = ch.pipeline();
						// 加入对HTTP请求消息解码器
						pipeline.addLast(new HttpRequestDecoder());
						// 将HTTP消息聚合为完整的请求
						pipeline.addLast(new HttpObjectAggregator(CommonConfig.getMaxFrameLength()));
						// 加入对HTTP响应数据编码器
						pipeline.addLast(new HttpResponseEncoder());
						// 在编解码过程中自动实现对消息的压缩功能
						pipeline.addLast(new HttpContentCompressor());
						// 加入自定义的处理器
						pipeline.addLast(new HttpRequestHandler());
					}
				});
		// sync blocks the calling thread until the bind finishes, and a failed bind is rethrown
		// from sync to the caller of start.
		ChannelFuture channelFuture = bootstrap.bind(httpPort).sync();
		if (channelFuture.isSuccess()) {
			LOGGER.info(String.format("HTTP服务启动成功， 端口号为：%d", httpPort));
		} else {
			LOGGER.error(String.format("HTTP服务启动失败， 端口号为：%d, 请查看日志！", httpPort));
		}
	}

	/**
	 * shutdownGracefully returns at once, without waiting for the event loops to terminate.
	 */
	@Override
	public void shutdown() {
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
		}
		if (workerGroup != null) {
			workerGroup.shutdownGracefully();
		}
	}

	public int getHttpPort() {
		return httpPort;
	}
}
