/*
 * Sends one JSON body by HTTPS POST and reports the status code. The connection is closed in every
 * case, and network errors reach the caller as IOException.
 */
package com.dalsalio.TrustDefender.TMXProfilingConnections;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/** The profiling SDK's network access: one HTTPS POST. */
public class TMXProfilingConnections {
    /** Posts a JSON body to url and answers the HTTP status. */
    public int post(String url, String json) throws IOException {
        // The cast needs an https URL; any other scheme throws ClassCastException here, before the
        // try block.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connecting and reading may each wait up to 10 seconds before an IOException.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Error statuses such as 404 are returned as numbers; the response body is never read.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
