package com.dalviro.customerportalapp.net.http;

/**
 * Holds a bean representation of the HTTP status when producing
 *  an {@link HttpResponse} object.
 */
public class HttpStatus {
    private final int code;
    private final String text;

    /**
     * Creates a {@code HttpStatus} object using the parameters code and text.
     *
     * @param code the code returned by the server to represent the sending of the
     *              request.
     * @param text the corresponding summary text describing the response code.
     */
    public HttpStatus(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * Gets the property code
     *
     * @return the HTTP code
     */
    public final int getCode() {
        return code;
    }

    /**
     * Gets the property text
     *
     * @return the HTTP summary text
     */
    public final String getText() {
        return text;
    }

    /**
     * Overridden method to provide a {@code String} representation.
     *
     * @return an {@link String} object to represent this {@code HttpStatus} object.
     */
    @Override
    public final String toString() {
        // Renders as "code: text", for example "404: Not Found".
        return String.valueOf(code) + ": " + text;
    }

    /**
     * 2xx codes count as OK, 3xx as redirects, and any code of 400 or above as an error.
     */
    public final boolean isOK() {
        return getCode() >= 200 && getCode() < 300;
    }

    public final boolean isRedirect() {
        return getCode() >= 300 && getCode() < 400;
    }

    public final boolean isError() {
        return getCode() >= 400;
    }
}
