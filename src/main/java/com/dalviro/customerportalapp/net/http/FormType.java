/*
 * Names the two form body encodings: URL-encoded and multipart.
 */
package com.dalviro.customerportalapp.net.http;

public enum FormType {
    URL_ENCODED,
    MULTI_PART;
}
