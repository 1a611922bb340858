package cz.dortedex.cofile.webserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Test helpers for the web server: a free port, and a GET to the service on 127.0.0.1. */
public final class WebTests {
    private WebTests() {}

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static String get(int port, String path) throws IOException {
        return new String(new URL("http://127.0.0.1:" + port + path).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
