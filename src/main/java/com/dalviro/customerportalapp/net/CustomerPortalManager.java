/*
 * Process-wide singleton that turns relative paths into HTTPS URLs for the portal and hands out
 * request objects built on them. One in-memory CookieManager is created with the instance and
 * passed to every plain, JSON, form and multipart request, so a session cookie set by one response
 * is sent with later requests. Image requests get no cookies. setOverrideHost changes the host
 * used by every later buildURL call, and clearCookies drops the whole stored session.
 */
package com.dalviro.customerportalapp.net;

import android.net.Uri;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.request.FormUrlEncodedRequest;
import com.dalviro.customerportalapp.net.http.request.HttpRequest;
import com.dalviro.customerportalapp.net.http.request.ImageRequest;
import com.dalviro.customerportalapp.net.http.request.MultipartFormRequest;
import com.dalviro.customerportalapp.net.http.request.SimpleHttpRequest;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class CustomerPortalManager {
    private static final String TAG = "CustomerPortalManager";

    private static CustomerPortalManager instance;

    /**
     * Null means buildURL falls back to its built-in default host; any other value is used exactly
     * as given.
     */
    private String overrideHost;
    /**
     * A default CookieManager, which keeps cookies in memory and accepts them only from the server
     * that set them.
     */
    private CookieManager cookieManager;

    private CustomerPortalManager() {
        overrideHost = null;
        cookieManager = new CookieManager();
    }

    /**
     * Lazily creates the single instance; synchronized so callers on different threads share one.
     */
    public static synchronized CustomerPortalManager getInstance() {
        if (instance == null) {
            instance = new CustomerPortalManager();
        }

        return instance;
    }

    public boolean playCookieExists() {
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        for (HttpCookie cookie : cookies) {
            // The name must match exactly, including case, and a cookie under any domain or path
            // counts.
            if (cookie.getName().equals("PLAY_SESSION")) {
                return true;
            }
        }

        return false;
    }

    public void setOverrideHost(String host) {
        Log.i(TAG, "Override Host: [" + host + "]");
        overrideHost = host;
    }

    public void clearCookies() {
        cookieManager.getCookieStore().removeAll();
    }

    private CookieManager getCookieManager() {
        return cookieManager;
    }

    public URL buildURL(CharSequence path) throws MalformedURLException {
        Uri.Builder builder = new Uri.Builder();

        String host = overrideHost;
        if (host == null) {
            if ("production".equals("local")) {
                host = "portal.example";
            } else {
                host = "customer.portal.example";
            }
        }

        String scheme = "https";

        builder.scheme(scheme);
        builder.encodedAuthority(host + ":443");
        builder.path(path.toString());

        Uri uri = builder.build();
        return new URL(uri.toString());
    }

    public HttpRequest createHttpRequest(final HttpRequestMethod method, final String path) throws MalformedURLException {
        // Sends no body and no content type.
        return new SimpleHttpRequest(method, buildURL(path), null, null, cookieManager);
    }

    public HttpRequest createHttpRequest(final HttpRequestMethod method, final String path, final JSONObject jsonObject) throws MalformedURLException {
        // The JSON text is encoded as UTF-8 and sent with an application/json content type.
        final byte[] jsonBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        return new SimpleHttpRequest(method, buildURL(path), jsonBytes, "application/json", cookieManager);
    }

    public HttpRequest createFormRequest(final HttpRequestMethod method, final String path, final Map<String,String> data) throws MalformedURLException {
        return new FormUrlEncodedRequest(method, buildURL(path), data, cookieManager);
    }

    public HttpRequest createMultiPartFormRequest(final HttpRequestMethod method, final String path, final Map<String,String> data, final File... files) throws MalformedURLException {
        return new MultipartFormRequest(method, buildURL(path), data, cookieManager, files);
    }

    public ImageRequest createImageRequest(String path) throws MalformedURLException {
        // Built without the cookie manager, so images are fetched with no session cookies.
        return new ImageRequest(buildURL(path));
    }
}
