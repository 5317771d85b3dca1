/*
 * Stand-in for the app's backend, which can't be had here: the servers list, the speed-test
 * servers (priority and local), the router-to-internet service and the results upload, all on
 * 127.0.0.1. The real router-to-internet service commands the user's router; this one measures a
 * short transfer through its own payload URLs instead.
 *
 * Start: java stubs/Backend.java   Settings (environment):
 *   NETPULSE_BACKEND_PORT      port (default 8765)
 *   NETPULSE_STUB_NO_LOCAL=1   the local server answers no 200
 *   NETPULSE_STUB_ANSWERING=N  only the first N of the listed priority servers answer
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the app's backend endpoints on loopback, with all handlers on one shared cached thread
 * pool, and every URL listed by /servers points back at this server. The public volatile fields
 * localReachable and answering gate the speed endpoints and can be changed while it runs: with
 * answering 2, srv/1 and srv/2 answer and srv/3 gets 503. A router-to-internet run takes a new
 * token and measures in the background; /ri/status reports it as Running until its download,upload
 * result is stored, then Done, and a second run started meanwhile gets "Already Running". Uploaded
 * results are appended to resultsReceived as decoded form maps, and stop() frees the port and
 * threads.
 */
public final class Backend {

    public static final int LISTED_SERVERS = 4;
    private static final long MEASURE_MILLIS = 1000;

    public volatile boolean localReachable;
    public volatile int answering;
    public final List<Map<String, String>> resultsReceived = new CopyOnWriteArrayList<>();

    private final int port;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger lastToken = new AtomicInteger();
    private final Map<Integer, String> riResults = new ConcurrentHashMap<>();
    private volatile boolean riRunning;

    private Backend(int port, boolean localReachable, int answering) throws IOException {
        this.port = port;
        this.localReachable = localReachable;
        this.answering = answering;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/servers", this::serversList);
        server.createContext("/srv/", this::speedServer);
        server.createContext("/local/", this::speedServer);
        server.createContext("/ri/run", this::riRun);
        server.createContext("/ri/status", this::riStatus);
        server.createContext("/results", this::results);
        server.setExecutor(executor);
        server.start();
    }

    public static Backend start(int port, boolean localReachable, int answering) throws IOException {
        return new Backend(port, localReachable, answering);
    }

    /** The backend as the environment sets it up. */
    public static Backend fromEnvironment() throws IOException {
        return start(Integer.parseInt(env("NETPULSE_BACKEND_PORT", "8765")),
                !"1".equals(env("NETPULSE_STUB_NO_LOCAL", "0")),
                Integer.parseInt(env("NETPULSE_STUB_ANSWERING", String.valueOf(LISTED_SERVERS))));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = fromEnvironment();
        System.out.println("backend stand-in on http://127.0.0.1:" + backend.port + "/");
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    private String base() {
        return "http://127.0.0.1:" + port + "/";
    }

    private void serversList(HttpExchange exchange) throws IOException {
        drain(exchange.getRequestBody());
        StringBuilder domains = new StringBuilder();
        for (int i = 1; i <= LISTED_SERVERS; i++) {
            domains.append(i > 1 ? "," : "").append("{\"ip\":\"").append(base()).append("srv/").append(i).append("/\"}");
        }
        String json = "{\"ISP\":\"" + InetAddress.getLocalHost().getHostName() + "\""
                + ",\"IP\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\""
                + ",\"localserver\":\"" + base() + "local/\""
                + ",\"runtest_url\":\"" + base() + "ri/run\""
                + ",\"status_url\":\"" + base() + "ri/status\""
                + ",\"domainList\":[" + domains + "]}";
        answer(exchange, 200, json);
    }

    /** /srv/N/ and /local/: the base answers 200, NNMB.bin streams or takes that many bytes. */
    private void speedServer(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        boolean up = parts[1].equals("local") ? localReachable : Integer.parseInt(parts[2]) <= answering;
        String file = parts[1].equals("local") ? (parts.length > 2 ? parts[2] : "") : (parts.length > 3 ? parts[3] : "");
        if (!up) {
            drain(exchange.getRequestBody());
            answer(exchange, 503, "down");
        } else if (file.isEmpty()) {
            answer(exchange, 200, "OK");
        } else if (exchange.getRequestMethod().equals("POST")) {
            long received = drain(exchange.getRequestBody());
            answer(exchange, 200, String.valueOf(received));
        } else {
            long size = Long.parseLong(file.replaceAll("\\D.*", "")) * 1_000_000L;
            try {
                exchange.sendResponseHeaders(200, size);
                OutputStream out = exchange.getResponseBody();
                byte[] chunk = new byte[64 * 1024];
                for (long sent = 0; sent < size; sent += chunk.length) {
                    out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
                }
                out.close();
            } catch (IOException clientStopped) {
                exchange.close();
            }
        }
    }

    private synchronized void riRun(HttpExchange exchange) throws IOException {
        drain(exchange.getRequestBody());
        if (riRunning) {
            answer(exchange, 200, "Already Running");
            return;
        }
        riRunning = true;
        int token = lastToken.incrementAndGet();
        executor.execute(() -> {
            String result = measureMbps(true) + "," + measureMbps(false);
            riResults.put(token, result);
            System.out.println("backend: router-to-internet run " + token + " measured " + result);
            riRunning = false;
        });
        answer(exchange, 200, String.valueOf(token));
    }

    private void riStatus(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String tid = query == null ? "" : query.replaceAll(".*tid=([0-9]*).*", "$1");
        String json;
        if (tid.isEmpty() || Integer.parseInt(tid) > lastToken.get() || Integer.parseInt(tid) < 1) {
            json = "{\"status\":\"Fail\"}";
        } else if (!riResults.containsKey(Integer.parseInt(tid))) {
            json = "{\"status\":\"Running\"}";
        } else {
            json = "{\"status\":\"Done\",\"msg\":\"" + riResults.get(Integer.parseInt(tid)) + "\"}";
        }
        answer(exchange, 200, json);
    }

    /** A timed transfer through the first priority server's payload URLs, in Mbit/s. */
    private String measureMbps(boolean download) {
        long bytes = 0;
        long start = System.nanoTime();
        long end = start + MEASURE_MILLIS * 1_000_000L;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base() + "srv/1/" + (download ? "50MB.bin" : "150MB.bin")).openConnection();
            byte[] buffer = new byte[64 * 1024];
            if (download) {
                InputStream in = connection.getInputStream();
                for (int n; System.nanoTime() < end && (n = in.read(buffer)) != -1; ) {
                    bytes += n;
                }
            } else {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(150_000_000L);
                OutputStream out = connection.getOutputStream();
                while (System.nanoTime() < end && bytes + buffer.length <= 150_000_000L) {
                    out.write(buffer);
                    bytes += buffer.length;
                }
            }
        } catch (IOException e) {
            System.out.println("backend: measurement stopped - " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        double seconds = (System.nanoTime() - start) / 1e9;
        return String.format(Locale.ROOT, "%.2f", bytes * 8 / 1e6 / seconds);
    }

    private void results(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        resultsReceived.add(form);
        System.out.println("backend: results received " + form);
        answer(exchange, 200, "Success");
    }

    private static long drain(InputStream in) {
        long total = 0;
        byte[] buffer = new byte[64 * 1024];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                total += n;
            }
        } catch (IOException clientStopped) {
            // the app's upload threads stop part way
        }
        return total;
    }

    private static void answer(HttpExchange exchange, int code, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (IOException clientGone) {
            // nothing to answer to
        } finally {
            exchange.close();
        }
    }
}
