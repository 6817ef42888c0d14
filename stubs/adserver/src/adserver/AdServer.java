/*
 * Stand-in for the ad platform's servers, written for this project: the real platform is not
 * rebuilt. A plain JDK HTTP server that the SDK reaches through the JVM's http.proxyHost and
 * http.proxyPort, so it routes by each request's Host and path and answers from a data folder.
 *
 *   java stubs/adserver/src/adserver/AdServer.java <port> <data folder>
 *
 * POST r.adsdk.example/sdk   the encrypted ad request (type 1 of the native core's format) is
 *                            decrypted; the answer is <data>/r.adsdk.example/sdk/<adloc_code>.json
 *                            with its imp_ads cut to the request's ad_count, or a Response with no
 *                            ads for an unknown placement
 * POST e.adsdk.example/err, e.adsdk.example/imp/off
 *                            the body is logged and the answer is empty
 * any other host and path    the file <data>/<host><path>, or <data>/<host><path>.json, else 200
 *                            with an empty body
 * Every request is logged with its host, path and decoded placement.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    /** The native core's built-in key of type 1, which the SDK's ad requests use. */
    private static final byte[] REQUEST_KEY = "MJSDK-RTB-KEY-01".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern ADLOC = Pattern.compile("\"adloc_code\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern AD_COUNT = Pattern.compile("\"ad_count\"\\s*:\\s*(\\d+)");

    private final Path data;
    private final HttpServer server;

    public AdServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: AdServer <port> <data folder>");
            System.exit(2);
        }
        AdServer server = new AdServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        server.start();
        System.out.println("ad platform stand-in on 127.0.0.1:" + server.port() + ", data " + args[1]);
    }

    public void start() {
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(in);
        String body = in.toString(StandardCharsets.UTF_8);
        byte[] answer;
        try {
            if ((host + path).equals("r.adsdk.example/sdk")) {
                String request = decrypt(body);
                Matcher adloc = ADLOC.matcher(request);
                Matcher count = AD_COUNT.matcher(request);
                String placement = adloc.find() ? adloc.group(1) : "";
                int adCount = count.find() ? Integer.parseInt(count.group(1)) : 0;
                log(exchange, host, path, "placement " + placement + ", ad_count " + adCount);
                answer = placementResponse(placement, adCount).getBytes(StandardCharsets.UTF_8);
            } else {
                log(exchange, host, path, body.isEmpty() || !host.startsWith("e.") ? "" : "body " + body);
                answer = fileAnswer(host + path);
            }
        } catch (RuntimeException e) {
            log(exchange, host, path, "refused: " + e.getMessage());
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static void log(HttpExchange exchange, String host, String path, String detail) {
        System.out.println(exchange.getRequestMethod() + " " + host + path + (detail.isEmpty() ? "" : "  " + detail));
    }

    private byte[] fileAnswer(String hostAndPath) throws IOException {
        for (String name : new String[]{hostAndPath, hostAndPath + ".json"}) {
            Path file = data.resolve(name).normalize();
            if (file.startsWith(data.normalize()) && Files.isRegularFile(file)) {
                return Files.readAllBytes(file);
            }
        }
        return new byte[0];
    }

    private String placementResponse(String placement, int adCount) throws IOException {
        Path file = data.resolve("r.adsdk.example/sdk").resolve(placement + ".json").normalize();
        if (placement.isEmpty() || !file.startsWith(data.normalize()) || !Files.isRegularFile(file)) {
            return "{\"code\": 0, \"imp_ads\": []}";
        }
        return cutAds(Files.readString(file), adCount);
    }

    /** Keeps the first adCount elements of the response's imp_ads array. */
    static String cutAds(String response, int adCount) {
        int key = response.indexOf("\"imp_ads\"");
        if (key < 0) {
            return response;
        }
        int open = response.indexOf('[', key);
        List<int[]> elements = new ArrayList<>();
        int depth = 0, start = -1, close = -1;
        boolean inString = false;
        for (int i = open + 1; i < response.length() && close < 0; i++) {
            char c = response.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (depth++ == 0) start = i;
            } else if (c == '}' || c == ']') {
                if (depth == 0) close = i;
                else if (--depth == 0) elements.add(new int[]{start, i + 1});
            }
        }
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < Math.min(adCount, elements.size()); i++) {
            if (i > 0) kept.append(", ");
            kept.append(response, elements.get(i)[0], elements.get(i)[1]);
        }
        return response.substring(0, open + 1) + kept + response.substring(close);
    }

    /** Decrypts the String form of the native core's format with the type-1 key. */
    public static String decrypt(String text) {
        byte[] block = Base64.getMimeDecoder().decode(text.trim());
        if (block.length < 20 || block[0] != 'M' || block[1] != 'J' || block[2] != 1 || block[3] != 1) {
            throw new IllegalArgumentException("not an encrypted ad request");
        }
        byte[] key = new byte[32];
        System.arraycopy(REQUEST_KEY, 0, key, 0, 16);
        System.arraycopy(block, 4, key, 16, 16);
        byte[] plain = new byte[block.length - 20];
        System.arraycopy(block, 20, plain, 0, plain.length);
        rc4(key, plain);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static void rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            data[n] ^= (byte) s[(s[i] + s[j]) & 0xff];
        }
    }
}
