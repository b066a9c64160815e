/*
 * Collects a location number, customer number, SSN and previous statement amount, then POSTs them
 * as a URL-encoded form to the add-account route for the current user's id. onCreate binds the
 * four fields and the two buttons. onAddAccountClick builds the form and starts a SubmitFormTask
 * with this activity as listener. onTaskComplete then reacts to the HTTP status: a 200 closes the
 * screen with a toast, a 400 maps each server error onto the matching field or an alert dialog,
 * 303 and 401 open the login dialog, and any other status becomes a toast.
 */
package com.dalviro.customerportalapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.NullableTextField;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAccountActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {
    /**
     * Request id handed to the task listener and matched in onTaskComplete to recognise this
     * form's response.
     */
    private static final int TASK_ADD_ACCOUNT = 1;

    private EditText location;
    private EditText customer;
    private EditText ssn;
    private EditText prevStatement;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }

        // Gives the location field initial focus so entry starts there.
        findViewById(R.id.et_location_number).requestFocus();
        findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.btn_add_account).setOnClickListener(this::onAddAccountClick);
        // The fields are kept because onAddAccountClick reads them on each click; the 400 handler
        // looks the same views up again by id instead.
        location = findViewById(R.id.et_location_number);
        customer = findViewById(R.id.et_customer_number);
        ssn = findViewById(R.id.et_ssn);
        prevStatement = findViewById(R.id.et_prev_statement);
    }

    private void onCancelClick(View view) {
        finish();
    }

    private void onAddAccountClick(View view) {
        // These keys match the source names onTaskComplete switches on for 400 errors; the
        // previous statement is sent under the key amount.
        Map<String, String> formData = new HashMap<>(4);
        formData.put("location", new NullableTextField(location).getText());
        formData.put("customer", new NullableTextField(customer).getText());
        formData.put("ssn", new NullableTextField(ssn).getText());
        formData.put("amount", new NullableTextField(prevStatement).getText());

        // The route string is formatted with the current user's id, and the task reports back
        // through onTaskComplete with TASK_ADD_ACCOUNT.
        new SubmitFormTask(HttpRequestMethod.POST, getString(R.string.route_add_account, User.getInstance().getId()))
                .asType(FormType.URL_ENCODED)
                .formData(formData)
                .listener(TASK_ADD_ACCOUNT, this)
                .execute();
    }

    @Override
    public final void onTaskComplete(int id, HttpResponse result) {
        findViewById(R.id.btn_add_account).setEnabled(true);
        switch (id) {
            case TASK_ADD_ACCOUNT:
                switch (result.getResponseStatus().getCode()) {
                    case 200:
                        Toast.makeText(this, getString(R.string.toast_account_added), Toast.LENGTH_SHORT).show();
                        finish();
                        break;

                    case 400:
                        // The dialog is prepared up front but only shown for errors whose source
                        // matches no field, or when the error body cannot be parsed.
                        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                        alertDialogBuilder.setTitle(R.string.error_attaching_profile);
                        alertDialogBuilder.setPositiveButton(R.string.action_ok, null);

                        try {
                            JSONArray errors = result.getErrorsAsJsonArray();
                            // Errors are applied in order, so when several fields fail the last
                            // one handled keeps focus; errors for location then ssn leave both
                            // fields marked and the cursor in the SSN field.
                            for (int i = 0; i < errors.length(); i++) {
                                JSONObject error = errors.getJSONObject(i);
                                String source = error.getString("source");

                                switch (source) {
                                    case "location":
                                        TextInputEditText locationView = findViewById(R.id.et_location_number);
                                        locationView.setError(error.getString("message"));
                                        locationView.requestFocus();
                                        break;
                                    case "customer":
                                        TextInputEditText customerView = findViewById(R.id.et_customer_number);
                                        customerView.setError(error.getString("message"));
                                        customerView.requestFocus();
                                        break;
                                    case "ssn":
                                        TextInputEditText ssnView = findViewById(R.id.et_ssn);
                                        ssnView.setError(error.getString("message"));
                                        ssnView.requestFocus();
                                        break;
                                    case "amount":
                                        TextInputEditText prevStatementView = findViewById(R.id.et_prev_statement);
                                        prevStatementView.setError(error.getString("message"));
                                        prevStatementView.requestFocus();
                                        break;
                                    // An error with an unknown source shows the shared dialog, and
                                    // each such error calls show again with its own message.
                                    default:
                                        alertDialogBuilder.setMessage(error.getString("message"));
                                        alertDialogBuilder.create().show();
                                }
                            }
                        } catch (JSONException jex) {
                            alertDialogBuilder.setMessage(result.getErrorText());
                            alertDialogBuilder.create().show();
                        }
                        break;

                    // A 303 is handled the same as a 401, so both lead to the login dialog.
                    case 303:
                    case 401:
                        openLoginDialog();
                        break;

                    // Other statuses are left to HttpResponse to present as a toast.
                    default:
                        result.displayErrorAsToast(this);
                }
                break;
        }
    }

    /**
     * Back just closes the screen, discarding anything typed.
     */
    @Override
    public final void onBackPressed() {
        finish();
    }

    /**
     * Up closes the screen; every item is reported as handled, even ones other than home.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
}
