/*
 * Handles each aggregated HTTP request. It rejects failed decodes, answers 100-continue, and
 * accepts only HTTP/1.1 GET or POST on /ipu/protocol. The encoded payload is the "data" query
 * parameter for GET, or the "data" field of a UTF-8 JSON body for POST. It is decoded by
 * MessageUtil and handed to MessageDealManager. Every outcome is answered through sendResponse,
 * and the writes are flushed when channelReadComplete fires.
 */
package com.ai.ipu.collect.server.server.http;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.message.deal.MessageDealManager;
import com.ai.ipu.collect.server.util.MessageUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;

class HttpRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(HttpRequestHandler.class);
	/**
	 * Read once when the class loads, so a configuration change made after that is not seen.
	 */
	private static final String ACK_MESSAGE = CommonConfig.getAckMessage();
	private static final String URL = "/ipu/protocol";
	private static final String DATA_KEY = "data";
	/**
	 * Current request, kept so that sendResponse can check its keep-alive flag. It is overwritten
	 * at the start of each channelRead0 call.
	 */
	private FullHttpRequest request;

	private static void sendContinue(ChannelHandlerContext ctx) {
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
		ctx.write(response);
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
		ctx.flush();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		LOGGER.error("netty http server error", cause);
		ctx.close();
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) {
		request = msg;
		if (!request.decoderResult().isSuccess()) {
			sendResponse(ctx, HttpResponseStatus.BAD_REQUEST);
			return;
		}
		// sendContinue only writes, so the 100 response goes out with the final response at the
		// flush in channelReadComplete.
		if (HttpUtil.is100ContinueExpected(request)) {
			sendContinue(ctx);
		}
		handleRequest(ctx);
	}

	/**
	 * Checks run in the order version, path, method. For example, an HTTP/1.0 POST to another path
	 * gets 505, not 404.
	 */
	private void handleRequest(ChannelHandlerContext ctx) {
		QueryStringDecoder queryString = new QueryStringDecoder(request.uri());
		if (!HttpVersion.HTTP_1_1.equals(request.protocolVersion())) {
			sendResponse(ctx, HttpResponseStatus.HTTP_VERSION_NOT_SUPPORTED);
			return;
		}
		if (!URL.equals(queryString.path())) {
			sendResponse(ctx, HttpResponseStatus.NOT_FOUND);
			return;
		}
		LOGGER.debug(String.format("Request Method: %s", request.method().name()));
		if (!HttpMethod.GET.equals(request.method()) && !HttpMethod.POST.equals(request.method())) {
			sendResponse(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED);
			return;
		}
		String strContentEncode = null;
		try {
			// A GET without a "data" parameter, like a POST with an empty body, leaves
			// strContentEncode null and ends in 400.
			if (HttpMethod.GET.equals(request.method()) && queryString.parameters().containsKey(DATA_KEY)) {
				// get method
				strContentEncode = queryString.parameters().get(DATA_KEY).get(0);
			} else if (HttpMethod.POST.equals(request.method())) {
				// post method
				ByteBuf content = request.content();
				if (content.isReadable()) {
					byte[] byteContent = new byte[content.readableBytes()];
					content.readBytes(byteContent);
					// A body that is not JSON makes parseObject throw, which the catch turns into
					// 400; a JSON body without "data" leaves null.
					JSONObject jsonObject = JSON.parseObject(new String(byteContent, StandardCharsets.UTF_8));
					strContentEncode = jsonObject.getString(DATA_KEY);
				}
			}
			if (strContentEncode == null) {
				sendResponse(ctx, HttpResponseStatus.BAD_REQUEST);
				return;
			}
			// Failures while decoding or handling the message also end in 400 through the catch.
			String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
			MessageDealManager.dealMessage(strContentDecode);
			sendResponse(ctx, HttpResponseStatus.OK);
		} catch (Exception e) {
			LOGGER.error(String.format("Invalid Message。%s", strContentEncode), e);
			sendResponse(ctx, HttpResponseStatus.BAD_REQUEST);
		}
	}

	private void sendResponse(ChannelHandlerContext ctx, HttpResponseStatus status) {
		FullHttpResponse response;
		// The configured ack body is sent with every status, error statuses included.
		if (!StringUtil.isEmpty(ACK_MESSAGE)) {
			response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
					Unpooled.copiedBuffer(ACK_MESSAGE, StandardCharsets.UTF_8));
		} else {
			response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
		}

		// Content-Length and the CORS header are set only for keep-alive requests. Other
		// connections are closed after the flush, and the close marks the end of the body.
		if (HttpUtil.isKeepAlive(request)) {
			response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
			response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
			response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
		}
		ctx.write(response);
		if (!HttpUtil.isKeepAlive(request)) {
			ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
