// Stand-in for the unavailable reCAPTCHA Enterprise SDK (com.google.android.recaptcha): it issues
// local tokens and talks to no service. Task is the real play-services-tasks class.
package com.google.android.recaptcha;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Creates the client for a site key. Its tokens read "android-<action>-<random UUID>", so whoever
 * checks a token can see which action it was issued for.
 */
public final class Recaptcha {

    private Recaptcha() {
    }

    /**
     * The site key is ignored here, whereas the real SDK creates its client for that key.
     */
    public static Task<RecaptchaTasksClient> getTasksClient(Application application, String siteKey) {
        RecaptchaTasksClient client = action ->
                Tasks.forResult("android-" + action.getAction() + "-" + UUID.randomUUID());
        return Tasks.forResult(client);
    }
}
