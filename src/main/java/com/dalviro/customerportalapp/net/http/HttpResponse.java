package com.dalviro.customerportalapp.net.http;

import android.content.Context;
import android.widget.Toast;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.text.TextUtil;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a simple HTTP response with all standard components.
 *
 */
public class HttpResponse {
    private static final int MAX_ERROR_LENGTH = 64;
    private HttpStatus responseStatus;
    private byte[] responseBody;
    private String errorText;

    /**
     * Contructor creates an instance of {@link HttpResponse} with all components set to {@code null}.
     */
    public HttpResponse() {
        this(null, null, null);
    }

    /**
     * Contructor creates an instance of {@link HttpResponse} and initializes all attributes.
     *
     * @param responseStatus the {@link HttpStatus} to assign to the response.
     * @param responseBody the response body
     * @param errorText the error text to emit
     */
    public HttpResponse(HttpStatus responseStatus, byte[] responseBody, String errorText) {
        this.responseStatus = responseStatus;
        this.responseBody = responseBody;
        this.errorText = errorText;
    }

    public static HttpResponse wrapBody(String body) {
        // Wraps a local string as a 200 OK response; the bytes use the platform default charset.
        return new HttpResponse(new HttpStatus(200, "OK"), body.getBytes(), null);
    }

    /**
     * Gets the value of responseStatus
     *
     * @return the {@link HttpStatus} of the response.
     */
    public final HttpStatus getResponseStatus() {
        return responseStatus;
    }

    /**
     * Gets the raw value of the {@code responseBody}.
     *
     * @return the raw bytes of the response message
     */
    public final byte[] getResponseBody() {
        return responseBody;
    }

    /**
     * Gets the value of the {@code errorText}.
     *
     * @return the text that indicated the error
     */
    public final String getErrorText() {
        return errorText;
    }

    /**
     * Setter for property responseStatus.
     *
     * @param responseStatus Value to set for property 'responseStatus'.
     */
    public final void setResponseStatus(HttpStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * Setter for property resonseBody.
     *
     * @param responseBody Value to set for property 'responseBody'.
     */
    public final void setResponseBody(byte[] responseBody) {
        this.responseBody = responseBody;
    }

    /**
     * Setter for property errorText.
     *
     * @param errorText Value to set for property 'errorText'.
     */
    public final void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * A null body yields an empty object rather than an exception; a non-JSON body still throws.
     */
    public final JSONObject getBodyAsJsonObject() throws JSONException {
        if (responseBody == null) {
            return new JSONObject();
        }

        // Decoded with the platform default charset.
        return new JSONObject(new String(responseBody));
    }

    public final JSONArray getBodyAsJsonArray() throws JSONException {
        if (responseBody == null) {
            return new JSONArray();
        }

        return new JSONArray(new String(responseBody));
    }

    /**
     * Expects errorText to hold a JSON array of objects; plain text throws, and the opt variant
     * maps that to an empty array.
     */
    public final JSONArray getErrorsAsJsonArray() throws JSONException {
        if (errorText == null) {
            return new JSONArray();
        }

        return new JSONArray(errorText);
    }

    public final JSONObject optBodyAsJsonObject() {
        try {
            return getBodyAsJsonObject();
        } catch (JSONException jsonEx) {
            return new JSONObject();
        }
    }

    public final JSONArray optBodyAsJsonArray() {
        try {
            return getBodyAsJsonArray();
        } catch (JSONException jsonEx) {
            return new JSONArray();
        }
    }

    public final JSONArray optErrorsAsJsonArray() {
        try {
            return getErrorsAsJsonArray();
        } catch (JSONException jsonEx) {
            return new JSONArray();
        }
    }

    /**
     * Prefers the first JSON error's "message"; otherwise shows the raw error text only when it is
     * short and not an HTML page, else the status line.
     */
    public void displayErrorAsToast(final Context context) {
        JSONArray errArray = optErrorsAsJsonArray();
        if (errArray.length() > 0) {
            // A first element that is not an object has no message, so the status line is shown.
            JSONObject errObj = errArray.optJSONObject(0);
            String errMsg = errObj != null ? errObj.optString("message") : null;
            if (TextUtil.hasValue(errMsg)) {
                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getResponseStatus().toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            String errTxt = getErrorText();
            // Text of 64 characters or more, or any HTML page, falls back to the status line, for
            // example "502: Bad Gateway".
            if (errTxt == null || errTxt.contains("<!DOCTYPE html>") || errTxt.contains("<html>") || errTxt.length() >= MAX_ERROR_LENGTH) {
                Toast.makeText(context, getResponseStatus().toString(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, errTxt, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows one line per JSON error object, using the status line for entries without a message;
     * non-object entries are skipped.
     */
    public void displayErrorsAsDialog(final Context context, final int titleId) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(titleId);
        builder.setPositiveButton(R.string.action_ok, null);

        JSONArray errorArray = optErrorsAsJsonArray();

        // Sizes the buffer at about 32 characters per error, e.g. 3 errors start at 96.
        final StringBuilder errBuilder = new StringBuilder(errorArray.length() * 32);
        if (errorArray.length() > 0) {
            for (int i = 0; i < errorArray.length(); i++) {
                JSONObject jsonError = errorArray.optJSONObject(i);
                if (jsonError != null) {
                    if (!jsonError.isNull("message")) {
                        errBuilder.append(jsonError.optString("message"));
                    } else {
                        errBuilder.append(getResponseStatus().toString());
                    }
                    errBuilder.append('\n');
                }
            }
        } else {
            String errTxt = getErrorText();
            if (errTxt == null || errTxt.contains("<!DOCTYPE html>") || errTxt.contains("<html>") || errTxt.length() >= MAX_ERROR_LENGTH) {
                errBuilder.append(getResponseStatus().toString());
            } else {
                errBuilder.append(errTxt);
            }
        }
        errBuilder.trimToSize();

        builder.setMessage(errBuilder.toString());
        builder.create().show();
    }
}
