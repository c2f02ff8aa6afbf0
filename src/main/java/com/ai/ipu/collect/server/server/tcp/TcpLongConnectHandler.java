/*
 * Handles one persistent TCP connection whose input has already been split into delimiter-free
 * frames. A frame equal to the configured heartbeat string resets the missed-heartbeat counter and
 * is echoed back with the delimiter. Any other frame is decoded through MessageUtil, given to
 * MessageDealManager and, if an ack is configured, answered with the ack plus the delimiter.
 * Reader-idle events from the IdleStateHandler earlier in the pipeline raise the counter and close
 * the channel once it has reached its limit.
 */
package com.ai.ipu.collect.server.server.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.message.deal.MessageDealManager;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;

class TcpLongConnectHandler extends ChannelInboundHandlerAdapter {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpLongConnectHandler.class);
    private static final String ACK_MESSAGE = CommonConfig.getAckMessage();
    /**
     * Number of idle events tolerated before disconnecting. With the 60-second reader idle time, a
     * silent client is closed on the fourth event, about 240 seconds after its last read.
     */
    private static final int MAX_IDLE_COUNT = 3;
    private static final String TCP_HEART_BEAT = CommonConfig.getTcpHeartBeat();
    private static final String TCP_DELIMITER = CommonConfig.getTcpDelimiter();
    /**
     * Per-connection because each channel gets its own handler instance; only a heartbeat frame
     * resets it, and ordinary messages do not.
     */
    private int idleCount;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf byteBuf = null;
        try {
            byteBuf = (ByteBuf) msg;
            byte[] content = new byte[byteBuf.readableBytes()];
            byteBuf.readBytes(content);
            String strContentEncode = new String(content, StandardCharsets.UTF_8);
            // The decoder has stripped the delimiter, so an exact string match identifies a
            // heartbeat; the reply adds the delimiter back so the client can frame it.
            if (strContentEncode.equals(TCP_HEART_BEAT)) {
                idleCount = 0;
                LOGGER.debug(String.format("收到心跳包: %s", strContentEncode));
                ctx.channel().writeAndFlush(Unpooled.copiedBuffer((TCP_HEART_BEAT + TCP_DELIMITER).getBytes(StandardCharsets.UTF_8)));
            } else {
                String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
                MessageDealManager.dealMessage(strContentDecode);
                if (!StringUtil.isEmpty(ACK_MESSAGE)) {
                    ctx.channel().writeAndFlush(Unpooled.buffer(4).writeBytes((ACK_MESSAGE + TCP_DELIMITER).getBytes(StandardCharsets.UTF_8)));
                }
            }
        } finally {
            // Released in finally so the frame is freed even when decoding or message handling
            // throws.
            ReferenceCountUtil.release(byteBuf);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        LOGGER.info(">>接入新客户端");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        LOGGER.info("<<客户端连接断开");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only logs; the connection is left open.
        LOGGER.error("服务端捕获到异常。", cause);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            // Example: the count goes 1, 2, 3 on successive idle events; the next event, with the
            // count at 3, closes the channel and waits for the close to finish.
            if (idleCount >= MAX_IDLE_COUNT) {
                ctx.channel().close().sync();
                LOGGER.error("已与Client断开连接");

            } else {
                idleCount++;
                LOGGER.info(String.format("丢失了第 %d 个心跳包", idleCount));
            }
        }
    }
}
