/*
 * Handles each incoming UDP datagram. It reads the payload as UTF-8 text, decodes it through
 * MessageUtil and hands the decoded text to MessageDealManager. It then replies to the sender with
 * the configured acknowledgement, if one is set.
 */
package com.ai.ipu.collect.server.server.udp;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.message.deal.MessageDealManager;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.nio.charset.StandardCharsets;

class UdpMessageHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    /**
     * This is read once when the class loads, so a later change to the ack setting does not reach
     * an already loaded handler.
     */
    private static final String ACK_MESSAGE = CommonConfig.getAckMessage();

    /**
     * @param ctx 通道消息上下文
     * @param msg 接收到的消息
     */
    @SuppressWarnings("Duplicates")
    protected void handleMessage(final ChannelHandlerContext ctx, DatagramPacket msg) {
        ByteBuf byteBuf = msg.content();
        byte[] content = new byte[byteBuf.readableBytes()];
        // This copies every readable byte and moves the reader index to the end.
        // SimpleChannelInboundHandler releases the packet after channelRead0 returns.
        byteBuf.readBytes(content);
        String strContentEncode = new String(content, StandardCharsets.UTF_8);
        String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);

        MessageDealManager.dealMessage(strContentDecode);

        // An empty ack setting means no reply is sent, and any reply goes to the address the
        // datagram came from.
        if (!StringUtil.isEmpty(ACK_MESSAGE)) {
            ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(ACK_MESSAGE, StandardCharsets.UTF_8), msg.sender()));
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, DatagramPacket packet) throws Exception {
        handleMessage(context, packet);
    }
}
