// Stand-in for the unavailable reCAPTCHA Enterprise SDK (com.google.android.recaptcha).
package com.google.android.recaptcha;

import com.google.android.gms.tasks.Task;

/**
 * Issues a token for one action.
 */
public interface RecaptchaTasksClient {

    Task<String> executeTask(RecaptchaAction action);
}
