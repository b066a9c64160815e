// Stand-in for the unavailable reCAPTCHA Enterprise SDK (com.google.android.recaptcha).
package com.google.android.recaptcha;

/**
 * A named action a token is requested for, e.g. "androidVerifyAccount".
 */
public final class RecaptchaAction {

    private final String action;

    private RecaptchaAction(String action) {
        this.action = action;
    }

    public static RecaptchaAction custom(String action) {
        return new RecaptchaAction(action);
    }

    public String getAction() {
        return action;
    }
}
