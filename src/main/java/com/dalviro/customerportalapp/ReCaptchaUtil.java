package com.dalviro.customerportalapp;

import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaTasksClient;

import java.util.concurrent.CompletableFuture;

/**
 * Builds the reCAPTCHA client once for the application, with the site key from the
 * recaptcha_site_key string, and hands it out as a future that completes when the client is ready.
 */
public final class ReCaptchaUtil {

    /**
     * Read and written only under the class lock in getInstance.
     */
    private static ReCaptchaUtil instance;

    private CompletableFuture<RecaptchaTasksClient> client;

    private ReCaptchaUtil() {
    }

    public static synchronized ReCaptchaUtil getInstance() {
        if (instance == null) {
            instance = new ReCaptchaUtil();
        }
        return instance;
    }

    /**
     * Callbacks attached to the future run on the thread that completes it, the main thread. When
     * the client can't be built, the future completes exceptionally with the cause.
     */
    public synchronized CompletableFuture<RecaptchaTasksClient> getClient() {
        // The client is built at most once per process. A future that failed stays cached, and
        // every later call returns that same failure.
        if (client == null) {
            client = new CompletableFuture<>();
            // Non-null here only after CustomerPortalApp.onCreate has run.
            CustomerPortalApp app = CustomerPortalApp.getInstance();
            Recaptcha.getTasksClient(app, app.getString(R.string.recaptcha_site_key))
                    .addOnSuccessListener(client::complete)
                    .addOnFailureListener(client::completeExceptionally);
        }
        return client;
    }
}
