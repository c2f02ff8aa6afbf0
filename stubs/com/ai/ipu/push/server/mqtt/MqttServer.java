package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's push server library, which is not available: a small MQTT 3.1.1 server
 * on Netty's MQTT codec, over plain TCP. Clients connect, subscribe to topics by exact name, and
 * receive at QoS 0 what is published to those topics; a QoS 1 publish is acknowledged with PUBACK.
 */
public class MqttServer implements INettyServer {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(MqttServer.class);

    private final int port;

    /**
     * Subscribed channels by topic name; a closed channel leaves its groups by itself.
     */
    private final Map<String, ChannelGroup> subscribers = new ConcurrentHashMap<>();

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    /**
     * @param ssl 0 for plain TCP, the only transport that this stand-in serves
     */
    public MqttServer(int port, int ssl) {
        this.port = port;
    }

    @Override
    public void start() throws Exception {
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(MqttEncoder.INSTANCE, new MqttDecoder(), new MqttHandler());
                    }
                })
                .bind(port).sync();
        LOGGER.info(String.format("MQTT服务启动成功， 端口号为：%d", port));
    }

    @Override
    public void shutdown() {
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }

    private class MqttHandler extends SimpleChannelInboundHandler<MqttMessage> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, MqttMessage msg) {
            if (msg.decoderResult().isFailure()) {
                ctx.close();
                return;
            }
            switch (msg.fixedHeader().messageType()) {
                case CONNECT:
                    ctx.writeAndFlush(MqttMessageBuilders.connAck()
                            .returnCode(MqttConnectReturnCode.CONNECTION_ACCEPTED).sessionPresent(false).build());
                    break;
                case SUBSCRIBE:
                    subscribe(ctx, (MqttSubscribeMessage) msg);
                    break;
                case PUBLISH:
                    publish(ctx, (MqttPublishMessage) msg);
                    break;
                case PINGREQ:
                    ctx.writeAndFlush(new MqttMessage(header(MqttMessageType.PINGRESP)));
                    break;
                case DISCONNECT:
                    ctx.close();
                    break;
                default:
                    break;
            }
        }

        private void subscribe(ChannelHandlerContext ctx, MqttSubscribeMessage msg) {
            List<Integer> grantedQos = new ArrayList<>();
            for (MqttTopicSubscription subscription : msg.payload().topicSubscriptions()) {
                subscribers.computeIfAbsent(subscription.topicName(),
                        topic -> new DefaultChannelGroup(GlobalEventExecutor.INSTANCE)).add(ctx.channel());
                grantedQos.add(MqttQoS.AT_MOST_ONCE.value());
            }
            ctx.writeAndFlush(new MqttSubAckMessage(header(MqttMessageType.SUBACK),
                    MqttMessageIdVariableHeader.from(msg.variableHeader().messageId()), new MqttSubAckPayload(grantedQos)));
        }

        private void publish(ChannelHandlerContext ctx, MqttPublishMessage msg) {
            String topic = msg.variableHeader().topicName();
            ChannelGroup group = subscribers.get(topic);
            if (group != null) {
                // The group hands each subscriber its own duplicate of the message.
                group.writeAndFlush(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
                        .retained(false).payload(Unpooled.copiedBuffer(msg.payload())).build());
            }
            if (msg.fixedHeader().qosLevel() == MqttQoS.AT_LEAST_ONCE) {
                ctx.writeAndFlush(new MqttPubAckMessage(header(MqttMessageType.PUBACK),
                        MqttMessageIdVariableHeader.from(msg.variableHeader().packetId())));
            }
        }

        private MqttFixedHeader header(MqttMessageType type) {
            return new MqttFixedHeader(type, false, MqttQoS.AT_MOST_ONCE, false, 0);
        }
    }
}
