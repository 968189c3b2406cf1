package com.selrolia.mobile;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the https addresses that the code names from this machine: files under target/served,
 * by a local HTTP server, and the test JVM's own URL handling, which sends every https URL there
 * with its host as the first path segment.
 */
final class Served {
    private static final Path ROOT = Paths.get("target/served").toAbsolutePath();

    private Served() {
    }

    static void put(String hostAndPath, byte[] body) throws IOException {
        start();
        Path file = ROOT.resolve(hostAndPath);
        Files.createDirectories(file.getParent());
        Files.write(file, body);
    }

    private static synchronized void start() throws IOException {
        if (System.getProperty("served.port") != null) return;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("served.port", String.valueOf(server.getAddress().getPort()));
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "localhost", Integer.getInteger("served.port"),
                    "/" + url.getHost() + url.getFile()).openConnection();
            }
        });
    }
}
