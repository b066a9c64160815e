package com.dalviro.customerportalapp.task;

import android.os.AsyncTask;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.net.http.request.HttpRequest;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds a form or multipart request from the configured data and files, and reports the response
 * to the listener.
 */
public class SubmitFormTask extends AsyncTask<Void, Void, HttpResponse> {

    private static final String TAG = "SubmitFormTask";
    private final HttpRequestMethod requestMethod;
    private final String path;
    private int requestCode;
    private AsyncTaskListener<? super HttpResponse> listener;
    private HttpRequest request;
    private FormType formType;
    private Map<String, String> data;
    private File[] files;

    public SubmitFormTask(HttpRequestMethod requestMethod, String path) {
        this.requestMethod = requestMethod;
        this.path = path;
    }

    /**
     * Appends a JSONObject to the Form Data values
     * @param jsonObject A raw JSON Object
     * @return {@link SubmitFormTask} instance
     */
    @SuppressWarnings("UnusedReturnValue")
    public final SubmitFormTask appendJSONObject(JSONObject jsonObject) {
        // Values are added with optString, so nested objects and numbers become strings; a later
        // duplicate key overwrites the earlier one.
        if(jsonObject != null) {
            // The map is created lazily and sized to the first object's key count.
            if (data == null) {
                data = new HashMap<>(jsonObject.length());
            }

            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.optString(key);
                data.put(key, value);
            }
        }

        return this;
    }

    /**
     * Sets the files to be uploaded with your request
     * @param files An array of file handles
     * @return {@link SubmitFormTask} instance
     */
    @SuppressWarnings("UnusedReturnValue")
    public final SubmitFormTask files(File[] files) {
        this.files = files;

        // The warning depends on call order: calling files before asType(MULTI_PART) warns even
        // though the files will be sent.
        if(formType != FormType.MULTI_PART) {
            Log.w(TAG, "Files attached when form is not a multi-part form. File data will be discarded.");
        }

        return this;
    }


    /**
     * Sets the submitted form type for this Form Task
     * @param formType The chosen form type
     * @return The current SubmitFormTask
     */
    @SuppressWarnings({"UnusedReturnValue", "unused"})
    public final SubmitFormTask asType(FormType formType) {
        this.formType = formType;

        return this;
    }

    /**
     * Sets the form data values for this Form Task
     * @param data Any valid Form Data
     * @return The current SubmitFormTask
     */
    @SuppressWarnings("UnusedReturnValue")
    public final SubmitFormTask formData(Map<String, String> data) {
        // This replaces the map, discarding anything added earlier by appendJSONObject.
        this.data = data;

        return this;
    }

    /**
     * Sets the Listener for this Form Task for the given requestCode
     * @param requestCode The {@link SubmitFormTask#requestCode}
     * @param listener A handler for {@link HttpResponse}
     * @return The current SubmitFormTask
     */
    @SuppressWarnings("UnusedReturnValue")
    public final SubmitFormTask listener(int requestCode, AsyncTaskListener<? super HttpResponse> listener) {
        this.requestCode = requestCode;
        this.listener = listener;

        return this;
    }

    @Override
    protected void onPreExecute() {
        try {
            CustomerPortalManager customerPortalManager = CustomerPortalManager.getInstance();
            // Files are passed only for MULTI_PART; for any other or unset form type they are not
            // sent.
            request = formType == FormType.MULTI_PART ?
                    customerPortalManager.createMultiPartFormRequest(requestMethod, path, data, files) :
                    customerPortalManager.createFormRequest(requestMethod, path, data);
        } catch (MalformedURLException e) {
            // A cancelled task never calls the listener.
            cancel(true);
            Log.w(TAG, "Malformed URL");
        }
    }

    @Override
    protected final HttpResponse doInBackground(Void... params) {
        return request.submit();
    }

    @Override
    protected final void onPostExecute(HttpResponse result) {
        // Called with requestCode so one listener can serve several tasks.
        if(listener != null) {
            listener.onTaskComplete(requestCode,result);
        }
    }
}
