/*
 * Launches the app's launcher activity against the PortalServer that PortalTestCase starts and
 * prints, depth-first, the text or hint of every visible TextView on its first screen; start gets
 * the launch intent from the package manager, opens it through open and walks the decor view with
 * print.
 */
package com.dalviro.customerportalapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not one of the tests): starts the portal stand-in, launches the
 * manifest's launcher activity under Robolectric and prints the text that its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends PortalTestCase {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = open(launch);
        StringBuilder out = new StringBuilder("\n" + launch.getComponent().getShortClassName()
                + " (portal stand-in at https://customer.portal.example) shows:\n");
        print(screen.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void print(View view, StringBuilder out) {
        // Returning here also skips every child of a hidden group, since none of them is printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint, and a view with neither adds no line; e.g. an empty field
            // hinted Email prints as [Email].
            if (text.getText().length() > 0) {
                out.append("  ").append(text.getText()).append('\n');
            } else if (text.getHint() != null) {
                out.append("  [").append(text.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
