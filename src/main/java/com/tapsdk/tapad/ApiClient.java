/*
 * Blocking HTTP client for the ad server. post sends a JSON body and parses the text answer with a
 * caller's parser. requestBid sends a protobuf bid request and parses the bytes as a BidResponse.
 * Both go through send, which builds the URL from the base address, path and query parameters,
 * applies headers and timeouts, and throws on any non-2xx code.
 */
package com.tapsdk.tapad;

import android.net.Uri;

import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP to the ad server at UrlConfig.baseUrl. Calls block: callers run them off the main thread.
 * An answer other than 2xx is a failure.
 */
public final class ApiClient {
    /**
     * Used for both the connect and the read timeout, so each phase may take up to 10 seconds.
     */
    private static final int TIMEOUT_MS = 10000;
    public final String name;

    public ApiClient(String name) {
        this.name = name;
    }

    /** Posts body as JSON and parses the answer; any failure is thrown unchecked. */
    public <T> T post(ResponseParser<T> parser, String path, Map<String, String> headers,
                      Map<String, String> params, JSONObject body) {
        try {
            // The body is encoded as UTF-8, and the answer is decoded as UTF-8 before it reaches
            // the parser.
            return parser.parse(new String(send(path, headers, params,
                    body.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Network, HTTP-status and parse errors are all rethrown unchecked, with the client
            // name and path in the message.
            throw new RuntimeException(name + " POST " + path + " failed: " + e.getMessage(), e);
        }
    }

    public TapAdResp.BidResponse requestBid(Map<String, String> headers, Map<String, String> params,
                                            TapAdReq.BidRequest request) throws IOException {
        // The protobuf bytes go out under the same JSON content type that send sets, unless a
        // caller header replaces it.
        return TapAdResp.BidResponse.parseFrom(send("/bid/adn_sdk/api_v2", headers, params, request.toByteArray()));
    }

    private byte[] send(String path, Map<String, String> headers, Map<String, String> params, byte[] body)
            throws IOException {
        // Without a base address no connection is opened, and the call fails as an IOException.
        if (UrlConfig.baseUrl == null) {
            throw new IOException("no ad server address");
        }
        Uri.Builder uri = Uri.parse(UrlConfig.baseUrl + path).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Uri.Builder encodes each key and value before they are added to the query string.
            uri.appendQueryParameter(param.getKey(), param.getValue());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Caller headers are set after the content type, so a Content-Type header from a
            // caller replaces the default.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The output stream is closed before the response code is read, which completes the
            // request.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above, getInputStream throws, so the error stream is read
            // instead. That stream can be null, which gives an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] answer = in == null ? new byte[0] : readAll(in);
            // Codes outside 2xx, such as 304, become an IOException that carries the response
            // text.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + ": " + new String(answer, StandardCharsets.UTF_8));
            }
            return answer;
        } finally {
            // Runs after the answer is fully read or after a failure.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The stream is closed by try-with-resources once it has been read to the end.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(stream, out);
            return out.toByteArray();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Neither stream is closed here; AdController's
     * download loop uses the same pattern.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
