/*
 * Sends an HTTP request over HttpURLConnection, optionally writing a fixed byte body, and reads
 * back the response or error body. doOutput, getInput and getError override HttpRequest hooks, and
 * each one logs its failures and then ends quietly or returns null instead of throwing.
 */
package com.dalviro.customerportalapp.net.http.request;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

@SuppressWarnings("Duplicates")
public class SimpleHttpRequest extends HttpRequest {

    private static final String TAG = "HttpRequest";
    /**
     * Request body; the bodiless constructor leaves it null, which makes doOutput skip writing
     * entirely.
     */
    private final byte[] data;
    private final String contentType;

    public SimpleHttpRequest(HttpRequestMethod requestMethod, URL url, CookieManager cookieManager) {
        super(requestMethod, url, cookieManager);
        data = null;
        contentType = null;
    }

    public SimpleHttpRequest(HttpRequestMethod requestMethod, URL url, byte[] data, String contentType, CookieManager cookieManager) {
        super(requestMethod, url, cookieManager);
        this.data = data;
        this.contentType = contentType;
        url.getHost();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void doOutput(HttpURLConnection connection) {
        if (data != null) {
            try {
                Log.v(TAG, "Begin Output");
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Type", contentType);
                connection.addRequestProperty("Content-Length", String.valueOf(data.length));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            } catch (IOException e) {
                // Write failures are only logged; nothing is rethrown to the caller.
                Log.e(TAG, "Error sending data", e);
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected byte[] getInput(HttpURLConnection connection) {
        Log.v(TAG, "Begin Input");

        try(InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output= new ByteArrayOutputStream();

            int size;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte body
            // takes three reads of 1024, 1024 and 452 bytes.
            while ((size = input.read(buffer, 0, 1024)) != -1) {
                output.write(buffer, 0, size);
            }
            output.flush();

            return output.toByteArray();
        } catch (IOException | NullPointerException e) {
            Log.v(TAG, "Could not read response body, may be null");
        }
        // Reached when getInputStream throws, as HttpURLConnection does for error statuses, so
        // callers get null rather than an empty array.
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String getError(HttpURLConnection connection) {
        // The \\A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token. A null error stream makes Scanner throw NullPointerException, which is
        // caught below.
        try (InputStream error = connection.getErrorStream();
                Scanner scanner = new Scanner(error).useDelimiter("\\A")) {
            if (scanner.hasNext()) {
                String message = scanner.next();
                Log.w(TAG, message);
                return message;
            }
        } catch (IOException | NullPointerException e) {
            Log.v(TAG, "Could not read error stream, may be null");
        }
        return null;
    }
}
