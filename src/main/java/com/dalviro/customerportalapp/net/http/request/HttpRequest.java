/*
 * Base of every cookie-aware HTTP call. submit opens the connection, sets the shared options and
 * attaches stored cookies, then lets the subclass write its body through doOutput. It then records
 * returned cookies and reads the status, error text and body through getError and getInput.
 * Failures never escape; each becomes an HttpResponse with a made-up status: 503 for a socket
 * timeout while sending or any IOException while reading, 400 for other send failures, and 500 for
 * other read failures. After the read phase, whether or not it succeeds, the connection is closed
 * and the timeout service timer is reset, and the service is started if no instance exists.
 */
package com.dalviro.customerportalapp.net.http.request;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalviro.customerportalapp.CustomerPortalApp;
import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.net.http.HttpStatus;
import com.dalviro.customerportalapp.service.TimeoutService;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Provides common operations of an HttpRequest.
 */
public abstract class HttpRequest implements Request<HttpResponse> {
    private static final String TAG = "HttpRequest";
    /**
     * Connect timeout in milliseconds (10 s); no read timeout is set.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private final URL url;
    private final HttpRequestMethod method;
    /**
     * May be null, in which case no cookies are sent or stored.
     */
    private final CookieManager cookieManager;

    public HttpRequest(HttpRequestMethod method, URL url) {
        this(method, url, null);
    }

    public HttpRequest(HttpRequestMethod method, URL url, CookieManager cookieManager) {
        this.method = method;
        this.url = url;
        this.cookieManager = cookieManager;

        url.getHost();
    }

    @Override
    public final HttpResponse submit() {
        Log.i(TAG, method.name() + " " + url.toString());

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setRequestMethod(method.name());
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // Redirects are not followed, so 3xx answers reach the caller as responses and their
            // cookies are still stored.
            conn.setInstanceFollowRedirects(false);

            if (cookieManager != null && !cookieManager.getCookieStore().getCookies().isEmpty()) {
                // Only cookies matching this URL's scheme, host and path are sent, joined with ";
                // " in HttpCookie's string form.
                List<HttpCookie> cookies = cookieManager.getCookieStore().get(new URI(url.getProtocol(), url.getHost(), url.getPath(), null));
                String cookieValue = TextUtils.join("; ", cookies);
                Log.v(TAG, "Sending cookies: " + cookieValue);
                conn.addRequestProperty("Cookie", cookieValue);
            }

            doOutput(conn);
        } catch (SocketTimeoutException stEx) {
            Log.i(TAG, "Socket timeout after " + CONNECT_TIMEOUT + " ms");
            return new HttpResponse(new HttpStatus(503, "Service Unavailable"), null, stEx.getMessage());
        } catch (Exception e) {
            // conn is null when openConnection itself threw.
            if (conn != null) {
                conn.disconnect();
            }
            Log.w(TAG, "Exception while sending data", e);
            return new HttpResponse(new HttpStatus(400, "Bad Request"), null, e.getMessage());
        }

        try {
            conn.getHeaderFields();

            if (this.cookieManager != null) {
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                // Cookies are stored against the root path, so any cookie without its own Path
                // attribute gets "/" and is sent to every path on the host.
                this.cookieManager.put(new URI(url.getProtocol(), url.getHost(), "/", null), headerFields);
            }

            HttpResponse resp = new HttpResponse();
            HttpStatus respStatus = new HttpStatus(conn.getResponseCode(), conn.getResponseMessage());
            Log.i(TAG, respStatus.toString());

            resp.setResponseStatus(respStatus);
            resp.setErrorText(getError(conn));
            resp.setResponseBody(getInput(conn));
            return resp;
        } catch (IOException ioEx) {
            Log.w(TAG, "IOException while getting response", ioEx);
            return new HttpResponse(new HttpStatus(503, "Service Unavailable"), null, ioEx.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "Exception while getting response", e);
            return new HttpResponse(new HttpStatus(500, "Internal Server Error"), null, e.getMessage());
        } finally {
            // Reached only after the send phase succeeded, so conn is never null here; a send
            // failure returns earlier and skips the timer reset below.
            conn.disconnect();

            // Reset Timer
            TimeoutService service = TimeoutService.getInstance();
            if (service != null) {
                service.resetTimer();
            } else {
                Log.w(TAG, "Timeout service was null");
                try {
                    Context context = CustomerPortalApp.getInstance();
                    Intent intent = new Intent(context, TimeoutService.class);
                    context.startService(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start timeout service", e);
                }
            }
        }
    }

    protected abstract void doOutput(HttpURLConnection conn);

    protected abstract byte[] getInput(HttpURLConnection conn);

    protected abstract String getError(HttpURLConnection conn);
}
