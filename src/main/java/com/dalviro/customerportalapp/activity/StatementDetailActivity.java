/*
 * Shows one billing statement: its title, totals, dates, penalties, balance forward and a
 * collapsible list of service charges, and lets the user open its PDF. onCreate reads the
 * statement identifier from the launching intent and closes the screen if it is absent. It then
 * calls getData, which fills the screen either from a JSON extra or from a GET request; both paths
 * end in setStatementDetails. The download button either reuses a PDF already saved or fetches
 * one. A fetched PDF is written to app storage and handed to a viewer chooser as a content URI,
 * and onDestroy deletes that file.
 */
package com.dalviro.customerportalapp.activity;

import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_SEE_OTHER;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.anim.HideAnimator;
import com.dalviro.customerportalapp.anim.ShowAnimator;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.StatementCharge;
import com.dalviro.customerportalapp.model.customerportal.StatementDetails;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.TextUtil;
import com.dalviro.customerportalapp.text.format.CapitalizeWordsFormatter;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;
import com.dalviro.customerportalapp.text.format.NumberFormatter;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

public class StatementDetailActivity extends DefaultActivity {

    private static final String TAG = "StatementDetailActivity";
    /**
     * The downloaded statement PDF. It stays null until a download is written, and later taps on
     * the download button reuse it instead of fetching again.
     */
    private File tempPDF;
    /**
     * The statement identifier from the launching intent. It is used in the title, in both request
     * routes and in the PDF file name.
     */
    private String statementFile;
    /**
     * Its contents are copied into the saved instance state each time the state is saved.
     */
    private Bundle state;

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_statement_detail_v2);
        super.onCreate(savedInstanceState);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        this.state = new Bundle();

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.w(TAG, "Could not get ActionBar");
        }

        final Intent intent = this.getIntent();
        TextView tvStatementTitle = (TextView) findViewById(R.id.tv_statement_title);
        // statementFile must be set before getData runs, because both routes need it. A missing
        // extra ends the activity before any request is sent.
        this.statementFile = intent.getStringExtra("statementFile");

        if (this.statementFile == null) {
            Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Statement File Was Missing");
            finish();
            return;
        }
        tvStatementTitle.setText(this.getString(R.string.title_statement_number, this.statementFile));

        // setStatementDetails makes this button visible only when the statement reports that a PDF
        // exists.
        findViewById(R.id.fab_download_pdf).setOnClickListener((View v) -> downloadPDF());

        ImageButton btnShowServiceCharges = findViewById(R.id.btn_show_service_charges);
        // One listener toggles the services list. If the list is GONE, it grows into view and the
        // arrow turns to 180 degrees; otherwise it shrinks and the arrow turns back to 0. The
        // button and the section title share this listener, so a tap on either one toggles the
        // list.
        final View.OnClickListener listener = (v) -> {
            final LinearLayout linearLayout = findViewById(R.id.ll_services);
            if (linearLayout.getVisibility() == View.GONE) {
                new ShowAnimator(this, R.anim.view_grow_y).animateView(linearLayout);
                btnShowServiceCharges.animate().rotation(180f).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            } else {
                new HideAnimator(this, R.anim.view_shrink_y).animateView(linearLayout);
                btnShowServiceCharges.animate().rotation(0f).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            }
        };
        btnShowServiceCharges.setOnClickListener(listener);
        findViewById(R.id.tv_service_charges_title).setOnClickListener(listener);

        this.getData();
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull final MenuItem menuItem) {
        // Up finishes this screen. True is returned for every item, so each menu event counts as
        // handled here.
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

    @Override
    public final void onBackPressed() {
        this.finish();
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        // The contents of state are merged into the saved bundle before the superclass saves its
        // own.
        outState.putAll(this.state);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final void getData() {
        final Intent intent = this.getIntent();
        // When the caller has already passed the details as JSON, they are parsed and shown with
        // no request. A missing or empty extra falls through to the network fetch.
        if (intent.hasExtra("statementDetails")) {
            final String json = intent.getStringExtra("statementDetails");
            if (TextUtil.hasValue(json)) {
                try {
                    this.setStatementDetails(JSONUtil.toModel(StatementDetails.class, json));
                    return;
                } catch (final JSONException e) {
                    Log.e(TAG, "JSONException while getting statement details from intent", e);
                    Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
                    this.finish();
                    return;
                }
            }
        }

        // The loader stays up until the response arrives, and the listener hides it before it
        // handles any status.
        this.showLoaderDialog();

        final String accountName = User.getInstance().getAccountName();
        final String route = this.getString(R.string.route_statement_detail_info, accountName, this.statementFile);

        final HttpTask httpTask = new HttpTask(HttpRequestMethod.GET, route);
        httpTask.listener(0, (final int taskId, final HttpResponse response) -> {
            this.hideLoaderDialog();

            final int statusCode = response.getResponseStatus().getCode();
            // 200 fills the screen, 303 and 401 both open the login dialog, and any other status
            // shows the response's error and closes the screen.
            switch (statusCode) {
                case HTTP_OK:
                    this.setStatementDetails(JSONUtil.toModel(StatementDetails.class, response.optBodyAsJsonObject()));
                    break;
                case HTTP_SEE_OTHER:
                case HTTP_UNAUTHORIZED:
                    this.openLoginDialog();
                    break;
                default:
                    response.displayErrorAsToast(this);
                    this.finish();
            }
        }).execute();
    }

    /**
     * Each call inflates one row into ll_services and appends it. Nothing here removes earlier
     * rows, so every call adds to the list. The total is shown with a dollar sign.
     */
    private void addService(final CharSequence serviceName, final double total) {
        final LayoutInflater inflater = this.getLayoutInflater();
        final LinearLayout linearLayout = findViewById(R.id.ll_services);
        final View serviceView = inflater.inflate(R.layout.service, linearLayout, false);
        linearLayout.addView(serviceView);

        final TextView serviceType = serviceView.findViewById(R.id.tv_service_type);
        final TextView serviceCharge = serviceView.findViewById(R.id.tv_service_charge);

        serviceType.setText(serviceName);

        final NumberFormatter currencyFormatter = new CurrencyFormatter('$');
        serviceCharge.setText(currencyFormatter.format(total));
    }

    private void downloadPDF() {
        if (this.tempPDF == null) {
            this.showLoaderDialog(R.string.info_getting_pdf);
            final String route = this.getString(R.string.route_download_pdf, User.getInstance().getAccountName(), this.statementFile);

            // Only the PDF response matters here, so the task id passed to the listener is not
            // checked.
            new HttpTask(HttpRequestMethod.GET, route).listener(-1, (final int taskId, final HttpResponse response) -> onGetPDF(response)).execute();
        } else {
            this.displayPDF();
        }
    }

    /**
     * On success, the body is written to statementFile plus .pdf in the app's external Documents
     * directory, kept in tempPDF for reuse, and opened in a viewer. On a failed status, a snackbar
     * offers a retry instead.
     */
    private void onGetPDF(@NonNull final HttpResponse response) {
        this.hideLoaderDialog();

        if (response.getResponseStatus().isOK()) {
            try {
                final File downloads = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                // tempPDF is set before the write so that onDestroy can remove the file. The catch
                // below clears it again if writing fails.
                this.tempPDF = new File(downloads, this.statementFile + ".pdf");
                this.tempPDF.deleteOnExit();

                try (final FileOutputStream fos = new FileOutputStream(this.tempPDF)) {
                    fos.write(response.getResponseBody());
                    fos.flush();
                }

                // The bytes are dropped from the response once they are on disk, so the response
                // no longer holds its own copy.
                response.setResponseBody(null);
                this.displayPDF();

            } catch (final IOException e) {
                this.hideLoaderDialog();
                // The partial file is not kept, so the next tap fetches the PDF again.
                this.tempPDF = null;
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "IOException while writing pdf to temp file", e);
            }
        } else {
            final Snackbar snackbar = Snackbar.make(findViewById(R.id.main_layout), R.string.snackbar_error_pdf, Snackbar.LENGTH_LONG);
            // Retry goes back through downloadPDF, which fetches again while tempPDF is unset.
            snackbar.setAction(R.string.action_retry, (View snackbarView) -> this.downloadPDF());
            snackbar.show();
        }
    }

    private void displayPDF() {
        // FileProvider turns the file into a content URI. The read-grant flag lets the chosen
        // viewer open that URI.
        final Uri fileUri = FileProvider.getUriForFile(this, "com.dalviro.utilitynexus.athensub.fileprovider", this.tempPDF);

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(fileUri, "application/pdf");

        final Intent chooser = Intent.createChooser(intent, this.getString(R.string.intent_open_pdf));
        try {
            this.startActivity(chooser);
        } catch (final ActivityNotFoundException e) {
            Log.w(TAG, "No activity found to handle pdf");
            Toast.makeText(this, this.getString(R.string.error_no_pdf_activity), Toast.LENGTH_LONG).show();
        }
    }

    private void setStatementDetails(@NonNull final StatementDetails statementDetails) {
        // The download button is only ever shown here, never hidden.
        if (statementDetails.isPdfAvailable()) {
            findViewById(R.id.fab_download_pdf).setVisibility(View.VISIBLE);
        }

        final NumberFormatter currencyFormatter = new CurrencyFormatter('$');
        NumberFormatter numberFormatter = new CurrencyFormatter((char) 0);

        // The budget fields appear only for a budget amount above zero. A zero or negative amount
        // leaves them as the layout sets them.
        if (statementDetails.getBudgetAmount() > 0) {
            TextView tvBudgetTotal = findViewById(R.id.tv_budget_total);
            tvBudgetTotal.setText(currencyFormatter.format(statementDetails.getBudgetAmount()));
            tvBudgetTotal.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_budget_total_title).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_currency_symbol_budget).setVisibility(View.VISIBLE);
        }

        TextView tvAccountNumber = (TextView) findViewById(R.id.tv_account_number);
        tvAccountNumber.setText(User.getInstance().getAccountName());

        TextView tvTotalAmt = (TextView) findViewById(R.id.tv_statement_total);
        // The statement total is formatted with the formatter built from character 0, not the
        // dollar-sign one used for the other amounts.
        tvTotalAmt.setText(numberFormatter.format(statementDetails.getStatementAmount()));

        TextView tvStatementDate = (TextView) findViewById(R.id.tv_statement_date);
        tvStatementDate.setText(statementDetails.getStatementDate());

        TextView tvStatementDueDate = (TextView) findViewById(R.id.tv_statement_due_date);
        tvStatementDueDate.setText(statementDetails.getStatementDueDate());

        // Any nonzero penalty shows the late-fee row, including a negative one.
        if (statementDetails.getPenaltyAmount() != 0) {
            findViewById(R.id.late_fees_container).setVisibility(View.VISIBLE);
            TextView tvPenaltyAmt = (TextView) findViewById(R.id.tv_penalties);
            tvPenaltyAmt.setText(currencyFormatter.format(statementDetails.getPenaltyAmount()));
        }

        // A nonzero balance forward shows its row, and its sign picks the title. For example,
        // 12.50 is labelled as other debits and -12.50 as other credits, while the amount is
        // formatted unchanged.
        if (statementDetails.getBalanceForward() != 0) {
            findViewById(R.id.other_debits_container).setVisibility(View.VISIBLE);
            TextView tvBalanceForward = (TextView) findViewById(R.id.tv_balance_forward);
            tvBalanceForward.setText(currencyFormatter.format(statementDetails.getBalanceForward()));

            if (statementDetails.getBalanceForward() > 0) {
                TextView tvBalanceForwardTitle = (TextView) findViewById(R.id.tv_balance_forward_title);
                tvBalanceForwardTitle.setText(this.getString(R.string.title_other_debits));
            } else {
                TextView tvBalanceForwardTitle = (TextView) findViewById(R.id.tv_balance_forward_title);
                tvBalanceForwardTitle.setText(this.getString(R.string.title_other_credits));
            }
        }

        double subTotal = 0.0;

        // Each service type is lowercased and its underscores become spaces before word
        // capitalization, so WATER_USE reaches the formatter as water use. Only positive totals
        // get a row and count toward the subtotal: charges of 40.00, 0 and 15.50 give two rows and
        // a subtotal of 55.50.
        for (final StatementCharge serviceCharge : statementDetails.getCharges()) {
            final CapitalizeWordsFormatter capitalizeAll = new CapitalizeWordsFormatter();

            final String serviceType = serviceCharge.getServiceType();
            final String titleCaseServiceType = capitalizeAll.format(serviceType.toLowerCase().replace("_", " "));

            final double amount = serviceCharge.getTotal();
            if (amount > 0) {
                subTotal += amount;
                this.addService(this.getString(R.string.format_service_charges, titleCaseServiceType), amount);
            }
        }

        TextView tvTotalServicesCharges = (TextView) findViewById(R.id.tv_service_charges_total);
        tvTotalServicesCharges.setText(currencyFormatter.format(subTotal));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // The saved PDF is deleted when the screen is destroyed. A failed delete is only logged.
        if (this.tempPDF != null && !this.tempPDF.delete()) {
            Log.w(TAG, "Failed to delete temporary pdf file");
        }
    }
}
