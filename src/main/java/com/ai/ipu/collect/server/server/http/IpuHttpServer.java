/*
 * Lazily created singleton that wraps one HttpNettyServer and logs start failures instead of
 * throwing them.
 */
package com.ai.ipu.collect.server.server.http;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;

public class IpuHttpServer implements INettyServer {
	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(IpuHttpServer.class);

	private static IpuHttpServer ipuServer;

	private HttpNettyServer nettyServer;
	private int serverPort;

	private IpuHttpServer() {
	}

	/**
	 * 获取单例
	 *
	 * @param serverPort port
	 * @return {@link IpuHttpServer}
	 */
	public static IpuHttpServer getInstance(int serverPort) {
		// The port is fixed by the first call, and later calls return the same instance whatever
		// port they pass.
		if (ipuServer == null) {
			ipuServer = new IpuHttpServer();
			ipuServer.nettyServer = new HttpNettyServer(serverPort);
			ipuServer.serverPort = serverPort;
		}
		return ipuServer;
	}

	/**
	 * start
	 */
	@Override
	public void start() {
		// If the init call throws, the Netty server is never started and the error is only logged.
		try {
			com.ai.ipu.collect.server.a.LicenseChecker.init();
			nettyServer.start();
		} catch (Exception e) {
			LOGGER.error(String.format("%d启动异常", serverPort), e);
		}
	}

	/**
	 * shutdown
	 */
	@Override
	public void shutdown() {
		if (nettyServer != null) {
			nettyServer.shutdown();
		}
	}
}
