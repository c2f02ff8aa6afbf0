/*
 * Starts all five servers once for the class, then talks to each over loopback with plain sockets
 * or an MQTT client, checking both the reply the client gets and the calls RecordingMessageDeal
 * logged. Ports are found by binding port 0, closing, and handing the number to getInstance before
 * start. CALLS is one static list, so it is emptied before each test and the server tests look for
 * entries with contains. Every socket read times out, so a silent server fails its test instead of
 * hanging it.
 */
package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.server.http.IpuHttpServer;
import com.ai.ipu.collect.server.server.mqtt.IpuMqttServer;
import com.ai.ipu.collect.server.server.tcp.IpuTcpLongConnectServer;
import com.ai.ipu.collect.server.server.tcp.IpuTcpServer;
import com.ai.ipu.collect.server.server.udp.IpuUdpServer;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each server started as CollectServerStart starts it, on a free port, and used as a client would.
 */
class CollectServerTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Used both as the socket read timeout and as the longest wait for an MQTT delivery.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private static int httpPort;
    private static int tcpPort;
    private static int tcpLongConnectPort;
    private static int udpPort;
    private static int mqttPort;

    @BeforeAll
    static void startServers() throws IOException {
        httpPort = freePort();
        tcpPort = freePort();
        tcpLongConnectPort = freePort();
        mqttPort = freePort();
        // TCP and UDP have separate port spaces, so a free TCP port says nothing about UDP; a
        // DatagramSocket finds a free UDP port.
        try (DatagramSocket socket = new DatagramSocket()) {
            udpPort = socket.getLocalPort();
        }
        // Same calls in the same order as CollectServerStart.main, only with the ports chosen
        // above.
        IpuHttpServer.getInstance(httpPort).start();
        IpuTcpServer.getInstance(tcpPort).start();
        IpuTcpLongConnectServer.getInstance(tcpLongConnectPort).start();
        IpuUdpServer.getInstance(udpPort).start();
        IpuMqttServer.getInstance(mqttPort).start();
    }

    @BeforeEach
    void clearCalls() {
        // The list is static and also filled by other test classes, so earlier entries are cleared
        // to keep contains and isEmpty meaningful.
        RecordingMessageDeal.CALLS.clear();
    }

    @Test
    void httpDealsGetAndPostDataAndAnswersTheAck() throws IOException {
        // %23 is the URL encoding of '#', so data decodes to t1###get; the test expects the key
        // t1, the part before ###, and the reply body ok.
        assertEquals("200|ok", http("GET /ipu/protocol?data=t1%23%23%23get HTTP/1.1", ""));
        // Here the message comes from the data field of a JSON body instead of the query string.
        assertEquals("200|ok", http("POST /ipu/protocol HTTP/1.1", "{\"data\": \"t1###post\"}"));
        assertTrue(RecordingMessageDeal.CALLS.contains("deal t1 t1###get"));
        assertTrue(RecordingMessageDeal.CALLS.contains("deal t1 t1###post"));
    }

    @Test
    void httpRejectsOtherPathsMethodsVersionsAndMissingData() throws IOException {
        // Expected statuses: 404 for a path other than /ipu/protocol, 405 for a method other than
        // GET or POST, 400 for missing data or a body that is not JSON, 505 for HTTP/1.0; the body
        // is still ok each time.
        assertEquals("404|ok", http("GET /other?data=t1%23%23%23a HTTP/1.1", ""));
        assertEquals("405|ok", http("PUT /ipu/protocol?data=t1%23%23%23a HTTP/1.1", ""));
        assertEquals("400|ok", http("GET /ipu/protocol HTTP/1.1", ""));
        assertEquals("400|ok", http("POST /ipu/protocol HTTP/1.1", ""));
        assertEquals("400|ok", http("POST /ipu/protocol HTTP/1.1", "t1###not json"));
        assertEquals("505|ok", http("GET /ipu/protocol?data=t1%23%23%23a HTTP/1.0", ""));
        // None of these requests may reach a handler.
        assertTrue(RecordingMessageDeal.CALLS.isEmpty());
    }

    @Test
    void tcpDealsTheConnectionsBytesAcksAndCloses() throws IOException {
        try (Socket socket = connect(tcpPort)) {
            socket.getOutputStream().write("t1###tcp".getBytes(UTF_8));
            // readToEnd returns only when the server closes the connection, so this passes only if
            // the server acks with ok and then closes.
            assertEquals("ok", readToEnd(socket.getInputStream()));
        }
        assertTrue(RecordingMessageDeal.CALLS.contains("deal t1 t1###tcp"));
    }

    @Test
    void tcpLongConnectionAcksEachFrameAndEchoesTheHeartbeat() throws IOException {
        try (Socket socket = connect(tcpLongConnectPort)) {
            // $_ ends each frame: one write carries two data frames and a heartbeat.
            socket.getOutputStream().write("t1###a$_t1###b$_heartbeat$_".getBytes(UTF_8));
            // The connection stays open, so reading to the end would block; readFully reads
            // exactly the expected bytes, ok$_ for each data frame and the heartbeat echoed back.
            byte[] answer = new byte["ok$_ok$_heartbeat$_".length()];
            new DataInputStream(socket.getInputStream()).readFully(answer);
            assertEquals("ok$_ok$_heartbeat$_", new String(answer, UTF_8));
        }
        assertTrue(RecordingMessageDeal.CALLS.contains("deal t1 t1###a"));
        assertTrue(RecordingMessageDeal.CALLS.contains("deal t1 t1###b"));
    }

    @Test
    void udpDealsEachDatagramAndAnswersTheSender() throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            byte[] data = "t1###udp".getBytes(UTF_8);
            socket.send(new DatagramPacket(data, data.length, LOOPBACK, udpPort));
            // The answer is expected back at the sending socket; getLength trims the unused part
            // of the 64-byte buffer.
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            socket.receive(answer);
            assertEquals("ok", new String(answer.getData(), 0, answer.getLength(), UTF_8));
        }
        assertTrue(RecordingMessageDeal.CALLS.contains("deal t1 t1###udp"));
    }

    @Test
    void mqttSubscriberReceivesWhatIsPublished() throws Exception {
        String uri = "tcp://localhost:" + mqttPort;
        MqttClient subscriber = new MqttClient(uri, "subscriber", new MemoryPersistence());
        MqttClient publisher = new MqttClient(uri, "publisher", new MemoryPersistence());
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        subscriber.connect();
        // The synchronous client returns from subscribe once the subscription is acknowledged, so
        // the publish that follows cannot run ahead of it.
        subscriber.subscribe("sensors/1", (topic, message) -> received.add(topic + " " + new String(message.getPayload(), UTF_8)));
        publisher.connect();
        publisher.publish("sensors/1", "21.5".getBytes(UTF_8), 1, false);
        // poll gives null if nothing arrives within the timeout, which then fails the comparison.
        assertEquals("sensors/1 21.5", received.poll(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
        publisher.disconnect();
        subscriber.disconnect();
    }

    /**
     * The operating system picks a free port for port 0; the socket is closed and only the number
     * kept. SettingsTest uses this too.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Socket connect(int port) throws IOException {
        Socket socket = new Socket(LOOPBACK, port);
        socket.setSoTimeout(TIMEOUT_MILLIS);
        return socket;
    }

    /**
     * Sends one request that asks the server to close after its answer; gives "status|body".
     */
    private static String http(String requestLine, String body) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters.
        byte[] content = body.getBytes(UTF_8);
        // Connection: close makes the server end the connection after its answer, which readToEnd
        // needs in order to return.
        String head = requestLine + "\r\nHost: localhost\r\nConnection: close\r\nContent-Length: " + content.length + "\r\n\r\n";
        try (Socket socket = connect(httpPort)) {
            socket.getOutputStream().write(head.getBytes(UTF_8));
            socket.getOutputStream().write(content);
            String response = readToEnd(socket.getInputStream());
            // The status is the second space-separated token of the status line and the body is
            // all after the blank line ending the headers; "HTTP/1.1 200 OK\r\n...\r\n\r\nok"
            // gives 200|ok.
            return response.split(" ")[1] + "|" + response.substring(response.indexOf("\r\n\r\n") + 4);
        }
    }

    private static String readToEnd(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // read returns -1 at end of stream; the bytes are decoded only at the end, so a multi-byte
        // character split between chunks stays whole.
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), UTF_8);
    }
}
