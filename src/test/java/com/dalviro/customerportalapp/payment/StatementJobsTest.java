/*
 * Walks the statement history from the drawer and checks both listed statements. Each row opens a
 * detail screen whose PDF button writes a file to the app's documents folder and offers it to a
 * viewer through a chooser intent. The test reads that file back to check its header and title.
 */
package com.dalviro.customerportalapp.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.StatementDetailActivity;
import com.dalviro.customerportalapp.fragment.StatementHistoryFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatementJobsTest extends PaymentTestCase {

    @Test
    public void listsStatementsOpensTheirDetailsAndPdfs() throws Exception {
        MainActivity main = signIn("sam@example.com", "Password1");
        drawer(main, R.id.nav_statement_history, StatementHistoryFragment.class);
        // rows is given the expected count of 2, and the date assertion that follows pins the
        // newer statement to row 0.
        RecyclerView list = rows(main.findViewById(R.id.rv_statements), 2);
        assertEquals("2026-12-01", text(list.getChildAt(0), R.id.tv_statement_date));
        assertTrue(text(list.getChildAt(0), R.id.tv_statement_amount).contains("142.37"));

        // Each name ends in its statement's month, so endsWith("12") picks row 0 and
        // endsWith("11") picks row 1. Only the older statement has its amounts and services
        // checked.
        for (String file : new String[] {"S3001-202612", "S3001-202611"}) {
            list.getChildAt(file.endsWith("12") ? 0 : 1).performClick();
            StatementDetailActivity detail = open(nextStarted(main));
            // The download button's visibility is the sign that the detail has loaded, so the
            // services list is counted only after it.
            waitFor(() -> detail.findViewById(R.id.fab_download_pdf).getVisibility() == View.VISIBLE);
            LinearLayout services = detail.findViewById(R.id.ll_services);
            assertEquals(2, services.getChildCount());
            if (file.endsWith("11")) {
                assertTrue(text(detail, R.id.tv_statement_total).endsWith("130.24"));
                assertTrue(text(services.getChildAt(0), R.id.tv_service_charge).contains("88.14"));
                assertTrue(text(services.getChildAt(1), R.id.tv_service_type).contains("Water Sewer"));
                assertTrue(text(detail, R.id.tv_service_charges_total).contains("130.24"));
            }

            // The PDF is saved and offered to a viewer through the FileProvider.
            detail.findViewById(R.id.fab_download_pdf).performClick();
            // The started intent is a chooser that wraps the view intent in EXTRA_INTENT, so the
            // action, type and URI are read from the inner intent.
            Intent view = nextStarted(detail).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            Uri uri = view.getData();
            assertEquals("com.dalviro.utilitynexus.athensub.fileprovider", uri.getAuthority());
            assertEquals(file + ".pdf", uri.getLastPathSegment());
            // ISO-8859-1 maps each byte to one char, so the binary PDF reads back without decoding
            // errors and can be searched as a plain string.
            String pdf = new String(Files.readAllBytes(new File(detail.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                    file + ".pdf").toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(pdf.startsWith("%PDF-") && pdf.contains("Statement " + file));
        }
    }
}
