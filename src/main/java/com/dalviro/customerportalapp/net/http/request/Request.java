/*
 * Contract whose submit runs one request and returns its typed result.
 */
package com.dalviro.customerportalapp.net.http.request;

public interface Request<T> {
    T submit();
}
