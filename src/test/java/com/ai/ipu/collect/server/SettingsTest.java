/*
 * Tries other common.properties by building a URLClassLoader whose path puts a temp folder before
 * the test class path, with the system loader's parent as parent so the project classes load
 * afresh and read the new file. Objects from that loader are reached only by reflection, as its
 * classes differ from those this test was compiled against. The missing-topic case runs a separate
 * JVM, because it ends the process.
 */
package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.server.tcp.IpuTcpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * common.properties is read once, so other settings are tried on a class path that holds a
 * settings folder of their own before the project's.
 */
class SettingsTest {

    @TempDir
    Path settings;

    @Test
    void base64FlagDecodesTheDataAndEncodesTheAck() throws Exception {
        try (URLClassLoader loader = loaderWithSettings("topic=t1\nack.message=ok\nbase64.flag=true\n")) {
            Class<?> messageUtil = loader.loadClass("com.ai.ipu.collect.server.util.MessageUtil");
            Class<?> commonConfig = loader.loadClass("com.ai.ipu.collect.server.config.CommonConfig");
            // With base64.flag=true the received text is Base64 of UTF-8 bytes, so encoding
            // t1###数据 and decoding it must give it back, non-ASCII included.
            assertEquals("t1###数据", messageUtil.getMethod("getDecodeContent", String.class).invoke(null, base64("t1###数据")));
            // The ack comes out encoded too: a client receives Base64 of ok, not ok.
            assertEquals(base64("ok"), commonConfig.getMethod("getAckMessage").invoke(null));
        }
    }

    @Test
    void withoutAnAckATcpConnectionCarriesOneMessageAfterAnother() throws Exception {
        // The loader stays open: the server keeps running on it.
        URLClassLoader loader = loaderWithSettings("topic=t1\n");
        int port = CollectServerTest.freePort();
        // Looked up on the new loader's copy of SettingsTest, so the server it starts and the
        // settings it reads come from that loader.
        Method startTcpServer = loader.loadClass(SettingsTest.class.getName()).getDeclaredMethod("startTcpServer", int.class);
        startTcpServer.setAccessible(true);
        startTcpServer.invoke(null, port);
        // This test's own CALLS stays empty; the server writes to the new loader's copy.
        List<?> calls = (List<?>) loader.loadClass(RecordingMessageDeal.class.getName()).getField("CALLS").get(null);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // With no ack.message nothing comes back, so each message is confirmed by polling
            // CALLS every 20 ms for up to 5 s; the second is seen only if the connection stayed
            // open after the first.
            for (String message : new String[] {"t1###first", "t1###second"}) {
                socket.getOutputStream().write(message.getBytes(UTF_8));
                long deadline = System.currentTimeMillis() + 5000;
                while (!calls.contains("deal t1 " + message) && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20);
                }
                assertTrue(calls.contains("deal t1 " + message), message);
            }
        }
    }

    @Test
    void aMissingTopicStopsTheProcess() throws Exception {
        // Settings without topic; the child JVM puts this folder first on its class path and
        // writes its output to out.log.
        Files.write(settings.resolve("common.properties"), "ack.message=ok\n".getBytes(UTF_8));
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                settings + File.pathSeparator + System.getProperty("java.class.path"), CollectServerStart.class.getName())
                .redirectErrorStream(true).redirectOutput(settings.resolve("out.log").toFile()).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // The process must end by itself within 60 s, with exit status 255.
        assertEquals(255, process.exitValue());
    }

    /**
     * Called on the class path of the settings, so that the server and its threads run there.
     */
    static void startTcpServer(int port) {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // Threads created during start inherit this context loader; the caller's loader is put
        // back afterwards.
        Thread.currentThread().setContextClassLoader(SettingsTest.class.getClassLoader());
        IpuTcpServer.getInstance(port).start();
        Thread.currentThread().setContextClassLoader(previous);
    }

    private URLClassLoader loaderWithSettings(String properties) throws Exception {
        Files.write(settings.resolve("common.properties"), properties.getBytes(UTF_8));
        List<URL> classPath = new ArrayList<>();
        for (String entry : (settings + File.pathSeparator + System.getProperty("java.class.path")).split(File.pathSeparator)) {
            classPath.add(new File(entry).toURI().toURL());
        }
        // Classes on the test class path are not found through this parent, so they load again
        // from the listed path.
        return new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
    }
}
