package com.dalviro.customerportalapp.net.http.request;

import com.dalviro.customerportalapp.net.http.HttpRequestMethod;

import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends the fields as an application/x-www-form-urlencoded UTF-8 body, "k1=v1&k2=v2" in the map's
 * iteration order. A null value is sent as an empty one ("k="), and a null map as an empty body.
 */
public class FormUrlEncodedRequest extends SimpleHttpRequest {

    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    public FormUrlEncodedRequest(HttpRequestMethod method, URL url, Map<String, String> data, CookieManager cookieManager) {
        super(method, url, encode(data), CONTENT_TYPE, cookieManager);
    }

    /**
     * Static, because it runs inside the super(...) call before the instance exists.
     */
    private static byte[] encode(Map<String, String> data) {
        StringBuilder body = new StringBuilder();
        if (data != null) {
            try {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    // Puts a separator before every pair but the first, so the body never starts
                    // or ends with '&'.
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // URLEncoder writes a space as '+' and '&' or '=' as %26 or %3D, so "a b&c"
                    // becomes "a+b%26c". That keeps the pairs apart.
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                    if (entry.getValue() != null) {
                        body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported.
                throw new IllegalStateException(e);
            }
        }
        // The encoded text is all ASCII, so there is one byte per character. A null or empty map
        // gives a zero-length array.
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }
}
