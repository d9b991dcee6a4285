package com.calvodor.insuco.cli;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP server on 127.0.0.1 for the tests: records each request's path, form body and Cookie
 * header, and answers the body it is given (with a Set-Cookie header when one is given).
 */
public class TestBackend {
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    public final List<String> cookies = new CopyOnWriteArrayList<>();
    public volatile String answer;
    public volatile String setCookie;
    private final HttpServer server;

    public TestBackend(String answer) throws IOException {
        this.answer = answer;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            bodies.add(new BufferedReader(new InputStreamReader(ex.getRequestBody(), "UTF-8")).readLine());
            cookies.add(ex.getRequestHeaders().getFirst("Cookie"));
            if (setCookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", setCookie);
            }
            byte[] body = this.answer.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ubi";
    }

    /** the form fields of request i, as "name=value" pairs */
    public Set<String> fields(int i) {
        return new HashSet<>(Arrays.asList(bodies.get(i).split("&")));
    }

    public void stop() {
        server.stop(0);
    }
}
