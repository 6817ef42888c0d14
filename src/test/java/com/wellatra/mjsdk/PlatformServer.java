/*
 * Gives tests a local HTTP server that the SDK's http requests reach as a proxy, plus helpers that
 * make the Robolectric device look like a connected phone and that wait on the main looper.
 * Creating the server starts it and points the JVM's http proxy properties at its port; close
 * clears them, so only one server should be open at a time. Each request is recorded as a Call
 * before its answer is chosen. Tests read what was sent through last or calls, while await runs
 * the looper on which the SDK's callbacks arrive.
 */
package com.wellatra.mjsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import com.wellatra.mjsdk.request.MJManager;
import com.wellatra.mjsdk.request.StorageFiles;
import com.wellatra.mjsdk.request.callback2.ResultCallback;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * A server on this machine that every http:// request of the SDK reaches through the JVM's proxy
 * settings. It answers each "host/path" from a map, else with the stand-in's data file of that
 * name (or that name and .json), and keeps what it was sent.
 */
public class PlatformServer implements AutoCloseable {
    /**
     * One received request; host comes from the Host header and names the host the SDK asked for,
     * and query is null when the URI has none.
     */
    public static class Call {
        public final String method, host, path, query, body;

        Call(String method, String host, String path, String query, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    /**
     * Answers are keyed by host plus path, with no scheme or query; a concurrent map lets tests
     * replace them while requests are running.
     */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Every request in arrival order; the copy-on-write list lets the server thread append while
     * tests iterate.
     */
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PlatformServer() throws Exception {
        // Port 0 takes any free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is read before answering so that it can be recorded.
            in.transferTo(body);
            String host = exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath();
            calls.add(new Call(exchange.getRequestMethod(), host, path, exchange.getRequestURI().getQuery(),
                    body.toString(StandardCharsets.UTF_8)));
            String answer = answers.get(host + path);
            Path file = Paths.get("stubs/adserver/data", host + path);
            // A data file named exactly host plus path is used first; otherwise the same name with
            // .json is tried.
            file = Files.isRegularFile(file) ? file : Paths.get(file + ".json");
            // An answer in the map wins over any data file; with neither, the answer is empty.
            byte[] bytes = answer != null ? answer.getBytes(StandardCharsets.UTF_8)
                    : Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // Every answer has status 200; an empty body is sent with length -1, which HttpServer
            // treats as no body, because 0 would mean chunked.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * Searches from the newest call backwards, so it returns the most recent request to that host
     * and path, or null if none arrived.
     */
    public Call last(String hostAndPath) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call call = calls.get(i);
            if ((call.host + call.path).equals(hostAndPath)) return call;
        }
        return null;
    }

    /** The host's part, as on a phone: the SDK's keys, a connected network, mounted storage with room, a device id. */
    public static void setUpPhone(Context context) {
        MJManager.getInstance().initKeys("test_app_key", "wx_test_app", "1");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is made the active one so the SDK sees itself online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(StorageFiles.BASE_DIR).getParentFile().mkdirs();
        // External storage is given 4096 blocks, all of them free and available, so the SDK finds
        // room to write.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 4096, 4096);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
    }

    public static void disconnectNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the SDK sees itself offline, as the cached-banner test
        // needs.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** A callback that keeps the result, or the exception of a failure. */
    public static ResultCallback resultInto(AtomicReference<Object> result) {
        // onStart is ignored; success stores the response and failure stores the exception, so a
        // non-null value means the request has ended either way.
        return new ResultCallback() {
            public void onStart() {
            }

            public void onSuccess(String url, Object response) {
                result.set(response);
            }

            public void onFailure(String url, String errorMsg, Exception e) {
                result.set(e);
            }
        };
    }

    /** Runs the main looper until the condition holds, as the host's main thread would. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // After ten seconds it gives up with an AssertionError, which fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs the main looper's due tasks, and the short sleep lets background threads
            // make progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs the tasks that were posted as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        // The proxy properties are cleared first, so later requests no longer point at the stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
