/*
 * Shows the caller's saved payment methods, split into a card list and a bank-account list, and
 * returns the one the user taps. The caller passes the methods as a JSON array string, along with
 * the payment restriction, the card flag and the provider host. The restriction and card flag
 * decide which methods appear and whether adding one is offered. Methods created in
 * NewPaymentMethodActivity come back through a result launcher, join the list and are inserted the
 * same way. Both selection and back return the full list.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.fragment.PaymentMethodContainer;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity meant to display a list of payment methods and allow the user to select one.
 */

public class SelectPaymentMethodActivity extends DefaultActivity {
    private static final String TAG = "SelectPaymentMethod";

    /**
     * Layout fragments holding the card and bank-account rows; their child counts decide whether
     * the empty message shows.
     */
    private PaymentMethodContainer fragPaymentMethodContainerCC;
    private PaymentMethodContainer fragPaymentMethodContainerACH;
    private View savedCreditCards;
    private View savedBankAccounts;

    /**
     * Every method passed in or created here, including ones the restriction keeps off screen;
     * this full list goes back to the caller.
     */
    private List<PaymentMethod> paymentMethods;

    private ActivityResultLauncher<Intent> paymentMethodSelectLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment_method);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.w(TAG, "Could not get ActionBar");
        }

        fragPaymentMethodContainerCC= (PaymentMethodContainer) getSupportFragmentManager().findFragmentById(R.id.frag_payment_methods_cc);
        fragPaymentMethodContainerACH= (PaymentMethodContainer) getSupportFragmentManager().findFragmentById(R.id.frag_payment_methods_ach);

        savedCreditCards = findViewById(R.id.saved_credit_cards);
        savedBankAccounts = findViewById(R.id.saved_bank_accounts);

        TextView tvNoPaymentInfo = findViewById(R.id.tv_no_payment_info);
        tvNoPaymentInfo.setText(R.string.error_no_valid_payment_methods);

        ExtendedFloatingActionButton fabNewPaymentMethod = findViewById(R.id.fab_new_payment_method);
        String paymentProviderHost = getIntent().getStringExtra("paymentProviderHost");
        String paymentRestrictionStr = getIntent().getStringExtra("paymentRestriction");
        boolean creditCardAllowed = getIntent().getBooleanExtra("creditCardAllowed", true);

        try {
            paymentMethods = JSONUtil.toList(PaymentMethod.class, new JSONArray(getIntent().getStringExtra("paymentMethods")));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException while getting payment methods", e);
            paymentMethods = new ArrayList<>();
            tvNoPaymentInfo.setVisibility(View.VISIBLE);
        }

        // Registered during onCreate because AndroidX requires result launchers to be registered
        // before the activity is started.
        paymentMethodSelectLauncher = registerPaymentMethodSelectLauncher();

        // The extra must hold the exact name of a PaymentRestriction constant. Adding is offered
        // unless the restriction is CASH_ONLY, or is CASH_AND_CARD_NO_CHECKS while cards are
        // disallowed. In that second case neither card nor bank rows can appear, so show() is
        // never called.
        PaymentRestriction paymentRestriction = PaymentRestriction.valueOf(paymentRestrictionStr);
        if (paymentRestriction != PaymentRestriction.CASH_ONLY
                && !(paymentRestriction == PaymentRestriction.CASH_AND_CARD_NO_CHECKS && !creditCardAllowed)) {
            fabNewPaymentMethod.show();
            fabNewPaymentMethod.setOnClickListener((v) -> {
                Intent intent = new Intent(this, NewPaymentMethodActivity.class);

                intent.putExtra("paymentRestriction", paymentRestrictionStr);
                intent.putExtra("paymentProviderHost", paymentProviderHost);
                intent.putExtra("creditCardAllowed", creditCardAllowed);

                paymentMethodSelectLauncher.launch(intent);
            });
        }

        if (paymentMethods.size() > 0) {
            for (PaymentMethod method : paymentMethods) {
                insertPaymentMethod(method);
            }
        }

        // insertPaymentMethod hides the message for every method, even one it filters out, so the
        // rows actually added are counted here to show the message again when none reached the
        // screen.
        if (fragPaymentMethodContainerCC.getPaymentMethodContainer().getChildCount()
                + fragPaymentMethodContainerACH.getPaymentMethodContainer().getChildCount() == 0) {
            tvNoPaymentInfo.setVisibility(View.VISIBLE);
        }
    }

    private ActivityResultLauncher<Intent> registerPaymentMethodSelectLauncher() {
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Intent data = result.getData();

                // A created method arrives as JSON in the createdToken extra; a cancelled or empty
                // result changes nothing.
                if (result.getResultCode() == RESULT_OK && data != null) {
                    String paymentMethod = data.getStringExtra("createdToken");

                    if (paymentMethod != null) {
                        try {
                            PaymentMethod model = JSONUtil.toModel(PaymentMethod.class, paymentMethod);
                            // Added to the list before insertion, so tapping the new row returns a
                            // list that already holds it.
                            this.paymentMethods.add(model);
                            insertPaymentMethod(model);
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException while inserting newly created payment method", e);
                        }
                    }
                }
            });
    }

    private void insertPaymentMethod(PaymentMethod method)
    {
        findViewById(R.id.tv_no_payment_info).setVisibility(View.GONE);

        View.OnClickListener listener = (v) -> {
            Intent intent = new Intent();
            // The list is serialized when the row is tapped, so methods added after this listener
            // was built are included.
            intent.putExtra("paymentMethod", JSONUtil.toJSONObject(method).toString());
            intent.putExtra("paymentMethods", JSONUtil.toJSONArray(paymentMethods).toString());
            setResult(RESULT_OK, intent);
            finish();
        };

        PaymentRestriction paymentRestriction = PaymentRestriction.valueOf(getIntent().getStringExtra("paymentRestriction"));
        boolean creditCardAllowed = getIntent().getBooleanExtra("creditCardAllowed", true);

        // Bank accounts show only under NONE or CASH_AND_BANK_ACCOUNT_NO_CARD. Cards show only
        // when allowed and under NONE or CASH_AND_CARD_NO_CHECKS. Any other combination adds no
        // row.
        if (PaymentType.fromName(method.getSource()).isAch()) {
            switch (paymentRestriction) {
                case NONE:
                case CASH_AND_BANK_ACCOUNT_NO_CARD:
                    savedBankAccounts.setVisibility(View.VISIBLE);
                    fragPaymentMethodContainerACH.insertPaymentMethod(method, listener);
                    break;
            }
        } else if (creditCardAllowed) {
            switch (paymentRestriction) {
                case NONE:
                case CASH_AND_CARD_NO_CHECKS:
                    savedCreditCards.setVisibility(View.VISIBLE);
                    fragPaymentMethodContainerCC.insertPaymentMethod(method, listener);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Back reports RESULT_CANCELED but still carries the list, so methods created here reach
        // the caller.
        intent.putExtra("paymentMethods", JSONUtil.toJSONArray(paymentMethods).toString());

        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so it returns the list too; every menu item is
            // reported as handled.
            onBackPressed();
        }

        return true;
    }
}
