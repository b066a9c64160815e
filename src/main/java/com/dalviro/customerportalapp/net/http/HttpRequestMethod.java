package com.dalviro.customerportalapp.net.http;

/**
 * Defines the candidate HTTP request methods to choose when using a {@link HttpRequest}
 *  object.
 *
 */
public enum HttpRequestMethod {
    /**
     * Each constant's name is passed verbatim to HttpURLConnection as the method.
     */
    GET,
    POST,
    PUT,
    HEAD,
    DELETE,
    PATCH,
    OPTIONS;
}
