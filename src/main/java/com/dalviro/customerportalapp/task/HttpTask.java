package com.dalviro.customerportalapp.task;

import android.os.AsyncTask;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.net.http.request.HttpRequest;

import java.net.MalformedURLException;

import org.json.JSONObject;

public class HttpTask extends AsyncTask<Void, Void, HttpResponse> {

    private final HttpRequestMethod requestMethod;
    private final String path;
    private int requestCode;
    private AsyncTaskListener<? super HttpResponse> listener;
    private HttpRequest request;
    private JSONObject jsonData;

    public HttpTask(HttpRequestMethod requestMethod, String path) {
        this.requestMethod = requestMethod;
        this.path = path;
    }

    /**
     * Sets the Listener for this Http Task for the given requestCode
     * @param requestCode The {@link HttpTask#requestCode}
     * @param listener A handler for {@link HttpResponse}
     * @return The current HttpTask
     */
    @SuppressWarnings("UnusedReturnValue")
    public final HttpTask listener(int requestCode, AsyncTaskListener<? super HttpResponse> listener) {
        this.requestCode = requestCode;
        this.listener = listener;

        return this;
    }

    /**
     * Sets the JSON data for this HttpTask. Only applies to request methods types: POST, PUT, PATCH
     * @param jsonData The raw JSON data to be sent along with this request
     * @return The current HttpTask
     */
    @SuppressWarnings({"UnusedReturnValue", "unused"})
    public final HttpTask jsonData(JSONObject jsonData) {
        this.jsonData = jsonData;

        return this;
    }

    @Override
    protected void onPreExecute() {
        CustomerPortalManager customerPortalManager = CustomerPortalManager.getInstance();
        try {
            // Only POST, PUT and PATCH can carry the JSON body; it is ignored for the other
            // methods.
            switch (requestMethod) {
                case GET:
                case HEAD:
                case OPTIONS:
                case DELETE:
                    request = customerPortalManager.createHttpRequest(requestMethod, path);
                    break;
                case POST:
                case PUT:
                case PATCH:
                    // A body method without jsonData is sent with no body.
                    request = jsonData != null ?
                            customerPortalManager.createHttpRequest(requestMethod, path, jsonData) :
                            customerPortalManager.createHttpRequest(requestMethod, path);
                    break;
                default:
                    Log.w("Constraints", "Invalid Request Type Specified");
                    // Cancelling here skips onPostExecute, so the listener is not called.
                    cancel(true);
            }
        } catch (MalformedURLException e) {
            // After a cancel, request stays null; doInBackground depends on cancellation stopping
            // it before submit.
            cancel(true);
            Log.w("Constraints", "Malformed URL");
        }
    }

    @Override
    protected final void onPostExecute(HttpResponse result) {
        if(listener != null) {
            // Runs on the UI thread; result may be null if the request produced none.
            listener.onTaskComplete(requestCode, result);
        }
    }

    @Override
    protected final HttpResponse doInBackground(Void... params) {
        return request.submit();
    }
}
