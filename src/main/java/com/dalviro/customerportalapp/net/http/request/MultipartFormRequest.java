/*
 * Writes a multipart/form-data body: one part per map entry, then one part per file, closed by the
 * final boundary. The body is streamed in doOutput, which the base submit calls before it reads
 * the response.
 */
package com.dalviro.customerportalapp.net.http.request;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MultipartFormRequest extends SimpleHttpRequest {
    private static final String TAG = "MultipartFormRequest";

    private final String boundary;
    private final Map<String, String> data;
    private final File[] files;

    public MultipartFormRequest(HttpRequestMethod method, URL url, Map<String, String> data, CookieManager cookieManager, File... files) {
        super(method, url, cookieManager);

        this.data = data;
        this.files = files;

        // Random for each request; the same value goes in the Content-Type header and in every
        // delimiter.
        boundary = "********" + UUID.randomUUID().toString() + "********";
    }

    @Override
    protected void doOutput(HttpURLConnection conn) {
        Log.v(TAG, "Begin Output");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
        conn.setRequestProperty("Connection", "Keep-Alive");

        // data must not be null; field values are written as UTF-8.
        try (DataOutputStream dos = new DataOutputStream(conn.getOutputStream())) {
            // Write all data
            for (Map.Entry<String, String> entry : data.entrySet()) {
                dos.writeBytes("--" + boundary + "\r\n");
                // writeBytes keeps only the low byte of each char, so field and file names go out
                // as single bytes while values use UTF-8.
                dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n");
                dos.writeBytes("\r\n");
                dos.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                dos.writeBytes("\r\n");
            }

            byte[] buffer = new byte[1024];

            // write all files
            if (files != null) {
                int i = 1;
                for (File f : files) {
                    Log.v(TAG, "Opening " + f.toString());

                    dos.writeBytes("--" + boundary + "\r\n");
                    // Parts are named file1, file2 and so on in array order; the filename is the
                    // file's own name, without its directory.
                    dos.writeBytes(String.format(Locale.US, "Content-Disposition: form-data; name=\"file%d\";filename=\"%s\"\r\n", i++, f.getName()));
                    dos.writeBytes("\r\n");
                    try (FileInputStream fis = new FileInputStream(f)) {
                        // Copies the file in 1 KB chunks until read returns -1 at end of file.
                        for (int len = fis.read(buffer); len > 0; len = fis.read(buffer)) {
                            dos.write(buffer, 0, len);
                        }
                        dos.writeBytes("\r\n");
                    }
                }
            }

            // The closing delimiter, the boundary followed by "--", ends the body even when there
            // were no fields or files.
            dos.writeBytes("--" + boundary + "--\r\n");

        } catch (IOException ioEx) {
            Log.e(TAG, "Error submitting form", ioEx);
        }
    }
}
