/*
 * Collects the bytes of one TCP connection into a per-connection buffer and handles them when
 * netty reports the end of a read burst. At that point the bytes are decoded as UTF-8 text, passed
 * through MessageUtil and MessageDealManager, and optionally answered with the configured ack.
 * channelRead only accumulates bytes and enforces the size limit, channelReadComplete consumes the
 * buffer, and handlerRemoved frees it. Because the handler keeps mutable per-connection state,
 * TcpNettyServer creates a new instance for each channel.
 */
package com.ai.ipu.collect.server.server.tcp;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.message.deal.MessageDealManager;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;

class TcpHandler extends ChannelInboundHandlerAdapter {

    /**
     * Unpooled heap buffer that grows as reads are appended; it belongs to this handler and is
     * released only in handlerRemoved.
     */
    private final ByteBuf buffer;
    private static final String ACK_MESSAGE = CommonConfig.getAckMessage();
    private static final int MAX_FRAME_LENGTH = CommonConfig.getMaxFrameLength();
    /**
     * Sticky flag: once set, no later bytes on this connection are buffered or processed.
     */
    private boolean frameTooLong;

    TcpHandler() {
        buffer = Unpooled.buffer();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Once a frame was too long, or when nothing was read (the client closed), nothing is
        // handed on.
        if (frameTooLong || !buffer.isReadable()) {
            return;
        }
        // A message is whatever arrived before netty finished the current read batch; there is no
        // length prefix or delimiter marking its end.
        byte[] content = new byte[buffer.readableBytes()];
        buffer.readBytes(content);
        // The buffer is emptied, not freed: the connection may carry more bytes.
        buffer.clear();
        String strContentEncode = new String(content, StandardCharsets.UTF_8);
        String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
        MessageDealManager.dealMessage(strContentDecode);
        if (!StringUtil.isEmpty(ACK_MESSAGE)) {
            // The CLOSE listener ends the connection after the ack is flushed, so with an ack
            // configured each connection carries one message. With an empty ack the connection
            // stays open and later bursts are handled in turn.
            ctx.writeAndFlush(Unpooled.buffer(4).writeBytes(ACK_MESSAGE.getBytes(StandardCharsets.UTF_8))).addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Runs when the channel is torn down, returning the accumulation buffer that channelRead
        // filled.
        ReferenceCountUtil.release(buffer);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf byteBufTemp = (ByteBuf) msg;
        // The sum is widened to long so two large counts cannot overflow int. Example: with a
        // limit of 1024, 1000 buffered bytes plus a 30-byte read give 1030, which sets the flag,
        // drops the read and closes the connection.
        if (frameTooLong || (long) buffer.readableBytes() + byteBufTemp.readableBytes() > MAX_FRAME_LENGTH) {
            frameTooLong = true;
            ReferenceCountUtil.release(byteBufTemp);
            ctx.close();
            return;
        }
        // The inbound ByteBuf is copied out and released at once; this handler owns it, and
        // leaving it unreleased would leak it.
        byte[] content = new byte[byteBufTemp.readableBytes()];
        byteBufTemp.readBytes(content);
        ReferenceCountUtil.release(byteBufTemp);
        buffer.writeBytes(content);
    }
}
