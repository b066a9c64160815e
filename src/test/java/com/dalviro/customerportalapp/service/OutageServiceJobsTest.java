/*
 * Drives the outage screen and the service request screen of a signed-in user and checks what
 * reaches the fake server. An outage report goes through a confirm dialog, and the state is read
 * again after leaving and re-entering the screen. A service request carries a description, an
 * emergency flag and photos added through the picker. pick answers the picker with a Uri served by
 * MediaStoreStandIn, which maps the Uri's last segment to a file in the cache folder. jpeg builds
 * distinct images, and assertPhotos compares the bytes sent with those the server stored.
 */
package com.dalviro.customerportalapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.fragment.DashboardFragment;
import com.dalviro.customerportalapp.fragment.OutageFragment;
import com.dalviro.customerportalapp.fragment.RequestServiceFragment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutageServiceJobsTest extends PortalTestCase {

    /** J23: the outage screen shows "no outage", reports one, and the next status read shows it. */
    @Test
    public void showsTheOutageStateAndReportsAnOutage() {
        MainActivity main = signIn("sam@example.com", "Password1");
        drawer(main, R.id.nav_outage, OutageFragment.class);
        TextView title = main.findViewById(R.id.tv_outage_status);
        // The status comes from the server, so its text is awaited before the report button is
        // read.
        waitFor(() -> "No outage".contentEquals(title.getText()));
        settle();
        View report = main.findViewById(R.id.btn_report_outage);
        assertEquals(View.VISIBLE, report.getVisibility());

        report.performClick();
        confirm();
        waitFor(() -> "Outage reported".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals("Outage detected", title.getText().toString());
        // The report changes the account on the server as well. The report is filed under the
        // account name, which is the location and customer number joined by a hyphen.
        assertEquals("HAS_OUTAGE", record("accounts", "location", "100200").get("outage"));
        assertEquals("100200-3001", list("outageReports").get(0).get("account"));

        // Leaving for the dashboard and coming back reopens the outage screen, so its status is
        // fetched again. With an outage, no report button is offered.
        drawer(main, R.id.nav_current_statement, DashboardFragment.class);
        drawer(main, R.id.nav_outage, OutageFragment.class);
        TextView again = main.findViewById(R.id.tv_outage_status);
        waitFor(() -> "Outage detected".contentEquals(again.getText()));
        assertEquals(View.GONE, main.findViewById(R.id.btn_report_outage).getVisibility());
    }

    /** J24: a description, the emergency flag and two photos from the picker go out as one request; then back. */
    @Test
    public void requestsServiceWithTwoPhotos() throws Exception {
        MainActivity main = openRequestService();
        // Two different colours give two different files, so a swapped or repeated photo fails
        // assertPhotos.
        List<byte[]> photos = List.of(jpeg(0xff0000), jpeg(0x0000ff));
        pick(main, photos.get(0));
        pick(main, photos.get(1));
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.gl_photos)).getChildCount());

        ((EditText) main.findViewById(R.id.et_description)).setText("Streetlight out at the corner");
        // This checkbox sets the request's emergency flag, as the assertion below shows.
        main.findViewById(R.id.cb_bb).performClick();
        main.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "Request submitted".equals(ShadowToast.getTextOfLatestToast()));
        // After the toast, the app goes back to the dashboard.
        waitFor(() -> shown(main) instanceof DashboardFragment);

        Map<String, Object> request = list("serviceRequests").get(0);
        assertEquals("Streetlight out at the corner", request.get("description"));
        assertEquals("100200-3001", request.get("account"));
        assertEquals(true, request.get("emergency"));
        assertPhotos(photos, request);
    }

    /** J24 with an empty description: the field says so and nothing is sent. */
    @Test
    public void refusesAnEmptyDescription() {
        MainActivity main = openRequestService();
        // The empty description is refused on the tap itself, with no wait. The button stays
        // usable and the server holds no request.
        main.findViewById(R.id.btn_submit).performClick();
        settle();
        assertEquals("Please describe the request", ((EditText) main.findViewById(R.id.et_description)).getError().toString());
        assertTrue(main.findViewById(R.id.btn_submit).isEnabled());
        assertTrue(list("serviceRequests").isEmpty());
    }

    /**
     * Signs in, opens the request service screen and returns once the pending requests have ended
     * and the UI has settled, so callers can tap at once.
     */
    static MainActivity openRequestService() {
        MainActivity main = signIn("sam@example.com", "Password1");
        drawer(main, R.id.nav_request_service, RequestServiceFragment.class);
        // The state fetch has come back.
        waitFor(() -> requests.get() == 0);
        settle();
        return main;
    }

    /**
     * The bytes must match exactly and in the same order. The app therefore has to send each photo
     * as picked, without re-encoding it.
     */
    static void assertPhotos(List<byte[]> sent, Map<String, Object> request) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> got = (List<Map<String, Object>>) request.get("photos");
        assertEquals(sent.size(), got.size());
        for (int i = 0; i < sent.size(); i++) {
            assertArrayEquals(sent.get(i), (byte[]) got.get(i).get("content"));
        }
    }

    /** A small real JPEG. */
    static byte[] jpeg(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // Adding x*y varies the pixels across the 16 by 16 image. For example, pixel (15,15) of
        // 0xff0000 becomes 0xff00e1. The image is then encoded as a JPEG into memory.
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, rgb + x * y);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Taps "add photo" and answers the picker with a media store Uri, as the gallery does (the
     * device's media store gives its file path and content); the first tap asks for the storage
     * permission, which the user grants.
     */
    static void pick(MainActivity main, byte[] content) throws Exception {
        File file = File.createTempFile("IMG_", ".jpg", main.getCacheDir());
        Files.write(file.toPath(), content);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getName());

        main.findViewById(R.id.btn_add_photo).performClick();
        ShadowActivity screen = shadowOf(main);
        // Only the first pick meets the permission request. The grant is passed to the activity as
        // the user's answer would be, and later calls skip this branch.
        if (main.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
            shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // The picker arrives wrapped in a chooser. Answering the chooser with RESULT_OK and the
        // Uri stands for the user choosing the image.
        ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        screen.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /** The device's media store: an image's file path and content, by the file's name. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Maps a Uri to the cache file named by its last segment.
         */
        File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Whatever columns, selection or order are asked for, the cursor holds one row with
            // only the DATA column, set to the file's path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file read-only; a missing file raises FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
