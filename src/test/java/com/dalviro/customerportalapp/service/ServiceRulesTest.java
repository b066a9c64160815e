/*
 * Covers the edge cases of the outage and service request screens: each outage state besides no
 * outage, a report the server refuses, the five-photo limit and a photo taken with the camera. The
 * photo tests reuse openRequestService, pick and jpeg from the outage and service job tests.
 * Server state is changed through the account record before the screen reads it.
 */
package com.dalviro.customerportalapp.service;

import static com.dalviro.customerportalapp.service.OutageServiceJobsTest.jpeg;
import static com.dalviro.customerportalapp.service.OutageServiceJobsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.fragment.DashboardFragment;
import com.dalviro.customerportalapp.fragment.OutageFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest extends PortalTestCase {

    /** Each outage state the server gives has its own text and no report button; a refused report says so. */
    @Test
    public void mapsOutageStatesAndRefusedReports() {
        MainActivity main = signIn("sam@example.com", "Password1");
        Map<String, Object> account = record("accounts", "location", "100200");
        // Each pair holds a state as the server stores it and the title the screen shows for that
        // state.
        String[][] states = {{"NOT_IN_SYSTEM", "Not in system"}, {"NO_ELECTRIC_SERVICE", "No electric service"},
                {"GENERAL_ERROR", "Outage status unavailable"}, {"HAS_OUTAGE", "Outage detected"}};
        for (String[] state : states) {
            account.put("outage", state[0]);
            // The record is changed before the screen opens. The return to the dashboard at the
            // end of each round makes the next opening read the status again.
            drawer(main, R.id.nav_outage, OutageFragment.class);
            TextView title = main.findViewById(R.id.tv_outage_status);
            waitFor(() -> state[1].contentEquals(title.getText()));
            assertEquals(View.GONE, main.findViewById(R.id.btn_report_outage).getVisibility());
            drawer(main, R.id.nav_current_statement, DashboardFragment.class);
        }

        account.put("outage", "NO_OUTAGE");
        drawer(main, R.id.nav_outage, OutageFragment.class);
        TextView title = main.findViewById(R.id.tv_outage_status);
        waitFor(() -> "No outage".contentEquals(title.getText()));
        // The button is offered while the status is no outage. The record is then changed, so the
        // server refuses the report after the screen has offered it.
        settle();
        account.put("outage", "NOT_IN_SYSTEM");
        View report = main.findViewById(R.id.btn_report_outage);
        report.performClick();
        confirm();
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast, the button stays enabled and no report is stored.
        assertTrue(report.isEnabled());
        assertTrue(list("outageReports").isEmpty());
    }

    /** A sixth photo is refused. */
    @Test
    public void keepsAtMostFivePhotos() throws Exception {
        MainActivity main = OutageServiceJobsTest.openRequestService();
        for (int i = 0; i < 6; i++) {
            // Each photo gets its own colour, from 0x203040 up to 0xc12180 for the sixth. Only the
            // first pick meets the permission request.
            pick(main, jpeg(0x203040 * (i + 1)));
        }
        assertEquals("You can attach up to 5 photos.", ShadowToast.getTextOfLatestToast());
        // The sixth pick is refused with a toast, which leaves five photos.
        assertEquals(5, ((LinearLayout) main.findViewById(R.id.gl_photos)).getChildCount());
    }

    /** The camera is handed a content Uri of the app's own, writes the photo there and answers with no data. */
    @Test
    public void takesAPhotoWithTheCamera() throws Exception {
        MainActivity main = OutageServiceJobsTest.openRequestService();
        // Granting the permission up front makes the tap go straight to the chooser, with no
        // permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.btn_add_photo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The camera is offered as the first of the chooser's initial intents.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The test plays the camera: it writes the photo to the external pictures folder under the
        // Uri's last segment. The result carries no data, so the app has to take the photo from
        // the Uri it handed out.
        Files.write(new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), jpeg(0x406080));
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.gl_photos)).getChildCount());
    }
}
