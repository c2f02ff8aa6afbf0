/*
 * Drives the TCP handlers in an EmbeddedChannel, without sockets, to check the frame limit and the
 * count of missed heartbeats.
 */
package com.ai.ipu.collect.server.server.tcp;

import com.ai.ipu.collect.server.RecordingMessageDeal;
import com.ai.ipu.collect.server.config.CommonConfig;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TcpHandlerRulesTest {

    @Test
    void aMessageOverTheFrameLimitClosesTheConnectionUndealt() {
        RecordingMessageDeal.CALLS.clear();
        // Two buffers each one byte over half the limit add up to limit + 2 bytes, e.g. a limit of
        // 1024 gives two 513-byte writes, 1026 bytes in all; the connection must close with
        // nothing dealt.
        byte[] half = new byte[CommonConfig.getMaxFrameLength() / 2 + 1];
        Arrays.fill(half, (byte) 'x');
        // Starts with t1### so the message would reach the t1 handler if it were dealt.
        System.arraycopy("t1###".getBytes(UTF_8), 0, half, 0, 5);
        EmbeddedChannel channel = new EmbeddedChannel(new TcpHandler());
        channel.writeInbound(Unpooled.wrappedBuffer(half), Unpooled.wrappedBuffer(half));
        assertFalse(channel.isOpen());
        assertTrue(RecordingMessageDeal.CALLS.isEmpty());
    }

    @Test
    void missedHeartbeatsCloseTheLongConnectionAndAHeartbeatResetsTheCount() {
        EmbeddedChannel channel = new EmbeddedChannel(new TcpLongConnectHandler());
        // Three reader-idle events leave the channel open; the heartbeat resets the count, so
        // three more still leave it open and only the fourth in a row closes it.
        for (int i = 0; i < 3; i++) {
            channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
        }
        channel.writeInbound(Unpooled.copiedBuffer(CommonConfig.getTcpHeartBeat(), UTF_8));
        for (int i = 0; i < 3; i++) {
            channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
        }
        assertTrue(channel.isOpen());
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
        assertFalse(channel.isOpen());
    }
}
