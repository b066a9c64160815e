/*
 * Walks two drawer screens of a signed-in user. The documents list shows two rows. The second
 * row's "View" menu action downloads its PDF into the app's documents folder and starts a chooser
 * that wraps a view intent for a content Uri. The about screen shows the version, and each of its
 * three buttons starts a screen whose title and text are checked. Each started intent is read
 * before the next button is tapped.
 */
package com.dalviro.customerportalapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.ContactUsActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.TextActivity;
import com.dalviro.customerportalapp.fragment.AboutFragment;
import com.dalviro.customerportalapp.fragment.SharedDocumentsFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class DocumentsAboutJobsTest extends PortalTestCase {

    /** J25: the user's two documents are listed; "View" downloads one and opens it as a PDF. */
    @Test
    public void listsDocumentsAndOpensOne() throws Exception {
        MainActivity main = signIn("sam@example.com", "Password1");
        drawer(main, R.id.nav_docs, SharedDocumentsFragment.class);
        // The second of the two rows is checked; its created date is shown spelled out.
        View row = rows(main.findViewById(R.id.rv_documents), 2).getChildAt(1);
        assertEquals("2026 rate notice", text(row, R.id.tv_description));
        assertEquals("January 2, 2026", text(row, R.id.tv_created_date));

        row.findViewById(R.id.btn_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.view, 0);
        // The view intent is wrapped in a chooser, so the real intent is read from its
        // EXTRA_INTENT.
        Intent chooser = nextStarted(main);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The content Uri ends in the same file name that the download is saved under below.
        assertEquals("content://com.dalviro.utilitynexus.athensub.fileprovider/documents/rate-notice-2026.pdf",
                view.getData().toString());
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "rate-notice-2026.pdf");
        // ISO-8859-1 maps every byte to exactly one char. The binary parts of the PDF therefore
        // decode without error, and the header and the plain text can be searched.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("Rates take effect January 1, 2026."));
    }

    /** J26: the version, terms and privacy texts, and the contact screen with the utility's details. */
    @Test
    public void showsAboutTermsPrivacyAndContact() {
        MainActivity main = signIn("sam@example.com", "Password1");
        drawer(main, R.id.nav_about, AboutFragment.class);
        assertEquals("Customer Portal version 1.2.29", text(main, R.id.about_app_name));

        main.findViewById(R.id.about_terms_button).performClick();
        // Each screen is opened from the intent the tap just started, before the next button is
        // tapped.
        TextActivity terms = open(nextStarted(main));
        assertEquals("Terms and conditions", terms.getTitle().toString());
        assertEquals(main.getString(R.string.terms_and_conditions), text(terms, R.id.tv_message));

        main.findViewById(R.id.about_privacy_button).performClick();
        TextActivity privacy = open(nextStarted(main));
        assertEquals("Privacy policy", privacy.getTitle().toString());
        assertEquals(main.getString(R.string.privacy_policy), text(privacy, R.id.tv_message));

        main.findViewById(R.id.about_support_button).performClick();
        ContactUsActivity contact = open(nextStarted(main));
        assertEquals("Example Municipal Utilities", text(contact, R.id.tv_utility_name));
        assertEquals("https://customer.portal.example", text(contact, R.id.tv_utility_site));
    }
}
