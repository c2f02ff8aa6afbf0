/*
 * When the calling main class was loaded from a jar, checks a license file before startup goes on.
 * init records a class from the call stack as the main class through MainUtil, and verifyLicense
 * then requires the ipu.lic.path system property to name an existing file. It derives the jar's
 * base name and asks b for a list of permitted entries. The check passes if that list holds
 * "Omnipotent" or the local host address; otherwise, as on each earlier failure, System.exit is
 * invoked reflectively with status 0.
 */
package com.ai.ipu.collect.server.a;

import com.ai.ipu.basic.file.jar.JarUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.util.MainUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

/**
 * 当以 jar 包的方式调用，验证证书。
 */
public class LicenseChecker {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(String.class);

    /**
     * Entry in the permitted list that accepts any host without an address comparison.
     */
    private static final String OMNIPOTENT = "Omnipotent";

    /**
     * Stack index used by init: frame 0 is init itself and frame 1 its direct caller, so frame 2
     * is the method that called that caller.
     */
    private static final int NUM_2 = 2;

    private static final String JAR_SUFFIX = ".jar";

    private static final String LIC_PATH = "ipu.lic.path";

    private LicenseChecker() {
    }

    private static void verifyLicense() throws Exception {
        String licPath = System.getProperty(LIC_PATH);
        if (licPath == null) {
            LOGGER.error("需要指定ipu license文件,启动参数格式[-Dipu.lic.path]");
            ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
        } else if (!new File(licPath).exists()) {
            LOGGER.error("ipu license文件不存在,启动参数格式[-Dipu.lic.path]");
            ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
        } else {
            LOGGER.info("开始验证证书...");
        }
        // The main class is unset when init found too few stack frames, so there is no jar to
        // name.
        if (MainUtil.takeMainClass() == null) {
            LOGGER.error("验证非法!");
            ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
        }
        // May be null when the path has no ".jar" or no separator; the value is passed to b as it
        // is.
        String appName = getJarName(MainUtil.takeMainClass());
        b licenseVerify = new b(licPath, appName);
        List<String> ipList = licenseVerify.b();
        if (ipList == null) {
            ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
        } else if (ipList.contains(OMNIPOTENT)) {
            LOGGER.debug("验证证书成功!");
        } else {
            // Reached only without the wildcard entry; the textual address of
            // InetAddress.getLocalHost must appear verbatim in the list.
            String hostAddress = InetAddress.getLocalHost().getHostAddress();
            LOGGER.debug(String.format("hostAddress：%s", hostAddress));
            if (ipList.contains(hostAddress)) {
                LOGGER.debug("验证证书成功!");
            } else {
                LOGGER.debug("验证证书失败!");
                ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
            }
        }
    }

    public static void init() throws Exception {
        Throwable ex = new Throwable();
        StackTraceElement[] stackElements = ex.getStackTrace();

        if (stackElements != null && stackElements.length > NUM_2) {
            try {
                MainUtil.saveMainClass(Class.forName(stackElements[NUM_2].getClassName()));
            } catch (ClassNotFoundException e) {
                LOGGER.error("服务初始化启动异常", e);
                ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[]{0});
            }
        }
        // Only jar launches are verified; a main class loaded from a class directory skips the
        // license check.
        if (JarUtil.getJarPath(MainUtil.takeMainClass()).contains(JAR_SUFFIX)) {
            verifyLicense();
        }

    }

    /**
     * 获取包 jar 名称
     */
    private static String getJarName(Class<?> clazz) {
        String path = JarUtil.getJarPath(clazz);
        // Example: "/opt/app/collect-server.jar" is cut to "/opt/app/collect-server" and then
        // yields "collect-server"; a path starting with ".jar" counts as having no suffix because
        // the index must be above 0.
        if (path.lastIndexOf(JAR_SUFFIX) > 0) {
            path = path.substring(0, path.lastIndexOf(JAR_SUFFIX));
            if (path.lastIndexOf(File.separator) >= 0) {
                return path.substring(path.lastIndexOf(File.separator) + 1);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
