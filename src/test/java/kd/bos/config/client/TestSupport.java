package kd.bos.config.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;

import nacos.NacosServer;

/**
 * Helpers shared by the tests.
 */
public class TestSupport {

    /**
     * Waits up to 40 seconds for the condition (returning at once once it holds), then asserts it.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 tries 100 ms apart make the 40 seconds. The condition is checked once more after the
        // loop, so one that turns true during the last sleep still passes.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void create(CuratorFramework zk, String path, String value) throws Exception {
        // Parents are created as needed, but a node that already exists makes create fail, so each
        // path can be created once per server.
        zk.create().creatingParentsIfNeeded().forPath(path, bytes(value));
    }

    public static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Keys and values alternate; an odd count throws on the last key.
     */
    public static Map<String, Object> map(String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A class loader of its own over the test classpath, with the given files (path, content)
     * ahead of it: the library's static state starts anew in it.
     */
    public static ClassLoader isolated(String... pathsAndContents) throws Exception {
        Path dir = Files.createTempDirectory("isolated");
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path file = dir.resolve(pathsAndContents[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, bytes(pathsAndContents[i + 1]));
        }
        List<URL> urls = new ArrayList<>();
        // The temporary directory comes first, so its files shadow resources of the same name on
        // the classpath.
        urls.add(dir.toUri().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // The parent is the system loader's parent, not the system loader, so classes of the test
        // classpath load anew here instead of being shared.
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
    }

    /**
     * Publishes to the Nacos stand-in on the port.
     */
    public static void publish(int port, String group, String dataId, String content) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/nacos/v1/cs/configs").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // Only content is URL-encoded, so dataId and group must hold no '&', '=' or '%'.
            out.write(bytes("dataId=" + dataId + "&group=" + group + "&content=" + URLEncoder.encode(content, "UTF-8")));
        }
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Starts the Nacos stand-in on a free port.
     */
    public static int startNacos(NacosServer server) throws Exception {
        int port;
        // Binding port 0 finds a port that is free at that moment; the socket is released before
        // the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server.start(port);
        return port;
    }

    /**
     * Starts a ZooKeeper server and points the settings at it: configUrl (with the root path),
     * clusterName c1, appName app1.
     */
    public static TestingServer zooKeeper(String root) throws Exception {
        TestingServer server = new TestingServer(true);
        // These are JVM-wide system properties and stay set for later tests in the same JVM.
        System.setProperty("configUrl", server.getConnectString() + root);
        System.setProperty("clusterName", "c1");
        System.setProperty("appName", "app1");
        return server;
    }
}
