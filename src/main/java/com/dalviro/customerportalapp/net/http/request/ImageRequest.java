/*
 * Downloads an image with a plain GET, with no cookies and no timeouts, and decodes the body into
 * a Bitmap.
 */
package com.dalviro.customerportalapp.net.http.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageRequest implements Request<Bitmap> {
    private static final String TAG = "ImageRequest";

    private URL url;

    public ImageRequest(URL url) {
        this.url = url;
    }

    @Override
    public Bitmap submit() {
        try {
            Log.i(TAG, "GET " + url.getPath());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(HttpRequestMethod.GET.name());
            conn.setUseCaches(false);
            conn.setDoInput(true);

            // Reading the status sends the request; a status of 400 or above makes getInputStream
            // throw, and the method then returns null.
            Log.i(TAG, conn.getResponseCode() + ": " + conn.getResponseMessage());

            try (InputStream is = conn.getInputStream()) {
                // Returns null if the bytes cannot be decoded as an image.
                return BitmapFactory.decodeStream(is);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException while downloading image", e);
            return null;
        }
    }
}
