/*
 * Offers blocking HTTP helpers on HttpURLConnection. get and post share execute, which opens a
 * connection, writes an optional UTF-8 body, fails on a non-2xx status and reads the whole answer
 * as UTF-8 text, while send and report only look at the status. Each call opens its own connection
 * and disconnects it in finally, so the single instance keeps no state between calls.
 */
package com.wellatra.mjsdk.request.dispatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HttpURLConnection calls. They block, and run on the executor's threads.
 */
public class HttpClient {
    /**
     * Applied separately to connecting and to waiting on each read, so one call can last longer
     * than 30 s in total.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    private static final HttpClient INSTANCE = new HttpClient();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    /** The body of a GET; a status other than 2xx throws. */
    public String get(String url) throws Exception {
        return execute(url, null);
    }

    /** The body of a POST of the given text; a status other than 2xx throws. */
    public String post(String url, String body) throws Exception {
        // A null body becomes empty text because execute picks POST only for a non-null body; a
        // null passed on would turn the call into a GET.
        return execute(url, body == null ? "" : body);
    }

    /** Sends a GET to a report URL; the answer is not read. */
    public void report(String url) throws Exception {
        // The result of send is discarded; only connection errors reach the caller.
        send(url);
    }

    /** Sends a GET; true when the server accepts it with a 2xx status. */
    public boolean send(String url) throws Exception {
        HttpURLConnection con = open(url, "GET");
        try {
            int code = con.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            con.disconnect();
        }
    }

    private String execute(String url, String body) throws Exception {
        HttpURLConnection con = open(url, body == null ? "GET" : "POST");
        try {
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                OutputStream os = con.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            int code = con.getResponseCode();
            if (code < 200 || code >= 300) {
                // The error body is not read; the message carries only the status and URL, as in
                // "HTTP 404 for <url>".
                throw new IOException("HTTP " + code + " for " + url);
            }
            return read(con.getInputStream());
        } finally {
            con.disconnect();
        }
    }

    private HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        con.setUseCaches(false);
        con.setRequestMethod(method);
        return con;
    }

    private static String read(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps multi-byte UTF-8 characters intact when they straddle
            // two 4096-byte reads.
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
