package com.ai.ipu.collect.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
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
        Files.write(settings.resolve("common.properties"), "topic=t1\nack.message=ok\nbase64.flag=true\n".getBytes(UTF_8));
        List<URL> classPath = new ArrayList<>();
        for (String entry : (settings + File.pathSeparator + System.getProperty("java.class.path")).split(File.pathSeparator)) {
            classPath.add(new File(entry).toURI().toURL());
        }
        try (URLClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
            Class<?> messageUtil = loader.loadClass("com.ai.ipu.collect.server.util.MessageUtil");
            Class<?> commonConfig = loader.loadClass("com.ai.ipu.collect.server.config.CommonConfig");
            assertEquals("t1###数据", messageUtil.getMethod("getDecodeContent", String.class).invoke(null, base64("t1###数据")));
            assertEquals(base64("ok"), commonConfig.getMethod("getAckMessage").invoke(null));
        }
    }

    @Test
    void aMissingTopicStopsTheProcess() throws Exception {
        Files.write(settings.resolve("common.properties"), "ack.message=ok\n".getBytes(UTF_8));
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                settings + File.pathSeparator + System.getProperty("java.class.path"), CollectServerStart.class.getName())
                .redirectErrorStream(true).redirectOutput(settings.resolve("out.log").toFile()).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(255, process.exitValue());
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
    }
}
