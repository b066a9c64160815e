/*
 * Runs a three-step payment flow in one activity, swapping one fragment per step into a container
 * and highlighting the matching indicator in a steps bar. On a fresh start the payment state comes
 * in as a JSON string in the "paymentState" extra and is parsed into a PaymentViewModel scoped to
 * this activity. goToNextStep and goToPreviousStep move one step from currentStep, and the step
 * number is saved across recreation. Back goes from step 2 to step 1, does nothing on step 3 and
 * otherwise leaves the activity.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.anim.ShowAnimator;
import com.dalviro.customerportalapp.anim.ViewAnimator;
import com.dalviro.customerportalapp.fragment.payment.PaymentStep1Fragment;
import com.dalviro.customerportalapp.fragment.payment.PaymentStep2Fragment;
import com.dalviro.customerportalapp.fragment.payment.PaymentStep3Fragment;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.customerportal.PaymentState;
import com.dalviro.customerportalapp.viewmodel.PaymentViewModel;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Activity used to make a payment. Multiple stages of payment type and option selection are handled
 * as internal fragments of the activity.
 */
public class PaymentActivity extends AppCompatActivity implements MultistepActivity {

    private static final String TAG = "PaymentActivity";

    /**
     * Matches the three cases in goToStep and the three indicator views it colors.
     */
    private static final int STEP_COUNT = 3;

    private LinearLayout steps;
    /**
     * One-based; 0 until goToStep runs or a saved value is restored.
     */
    private int currentStep;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add the payment state
        if (savedInstanceState == null) {
            // After recreation this block is skipped and the provider hands back the existing view
            // model instead of parsing again.
            PaymentViewModel viewModel = new ViewModelProvider(this).get(PaymentViewModel.class);

            try {
                viewModel.setPaymentState(
                        JSONUtil.toModel(
                                PaymentState.class,
                                new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("paymentState")))));
            } catch (Exception ex) {
                // Any failure (missing extra, bad JSON or model mapping) shows a generic error and
                // finishes. finish does not return from onCreate, so the layout and step 1 are
                // still set up first.
                Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        setContentView(R.layout.activity_payment);

        steps = findViewById(R.id.steps);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.w(TAG, "Could not get ActionBar");
        }

        if (savedInstanceState == null) {
            // Default to step 1
            goToStep(1);
        } else {
            // The system restores the step's fragment with what was entered, so only the step,
            // its indicator and the last step's hidden Up arrow are set again.
            currentStep = savedInstanceState.getInt("currentStep");
            // Indicator children are indexed from 0, so step 2 colors child 1; this relies on the
            // steps bar holding the step views in order.
            steps.getChildAt(currentStep - 1).setBackgroundColor(getResources().getColor(R.color.colorAccent));
            if (actionbar != null) {
                // Restores the hidden Up arrow on step 3, which goToStep would otherwise have set.
                actionbar.setDisplayHomeAsUpEnabled(currentStep != 3);
            }
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate to rebuild the indicator and Up arrow without replacing the
        // fragment.
        outState.putInt("currentStep", currentStep);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final int getStepCount() {
        return STEP_COUNT;
    }

    @Override
    public final int getCurrentStep() {
        return currentStep;
    }

    @Override
    public final void goToStep(int step) {
        // The step is stored before anything else, so back handling sees the new step even if the
        // numbered step is out of range.
        currentStep = step;

        // Set the colors of the steps appropriately
        int grey = getResources().getColor(R.color.colorSecondary);
        int blue = getResources().getColor(R.color.colorAccent);
        // All indicators are reset to grey so that only the target step is highlighted afterwards.
        steps.findViewById(R.id.step1).setBackgroundColor(grey);
        steps.findViewById(R.id.step2).setBackgroundColor(grey);
        steps.findViewById(R.id.step3).setBackgroundColor(grey);

        // Go to the fragment
        View fv = findViewById(R.id.fragment_container);
        // Each step replaces the container's fragment, scrolls back to the top and fades the
        // container in.
        ViewAnimator animator = new ShowAnimator(this, R.anim.view_fade_in);

        switch (step) {
            case 1:
                // Things are loaded based on the payment state so no need to load anything up here
                steps.findViewById(R.id.step1).setBackgroundColor(blue);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.fragment_container,
                                new PaymentStep1Fragment())
                        .commit();
                findViewById(R.id.scrollview).scrollTo(0, 0);
                animator.animateView(fv);
                break;
            case 2:
                steps.findViewById(R.id.step2).setBackgroundColor(blue);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.fragment_container,
                                new PaymentStep2Fragment())
                        .commit();
                findViewById(R.id.scrollview).scrollTo(0, 0);
                animator.animateView(fv);
                break;
            case 3:
                // No way back from here
                ActionBar actionbar = getSupportActionBar();
                if (actionbar != null) {
                    actionbar.setDisplayHomeAsUpEnabled(false);
                }

                steps.findViewById(R.id.step3).setBackgroundColor(blue);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.fragment_container,
                                new PaymentStep3Fragment())
                        .commit();
                findViewById(R.id.scrollview).scrollTo(0, 0);
                animator.animateView(fv);
                break;
            default:
                // We shouldn't be able to get here, just send them back to the main screen
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finishAffinity();
        }
    }

    @Override
    public final void goToPreviousStep() {
        goToStep(currentStep - 1);
    }

    @Override
    public final void goToNextStep() {
        goToStep(currentStep + 1);
    }

    @Override
    public final void onBackPressed() {
        // Step 2 goes back to step 1, step 3 swallows Back, and step 1 (or any other value) closes
        // the activity.
        switch (currentStep) {
            case 2:
                // Let them choose a different choice
                goToPreviousStep();
                break;
            case 3:
                // Force forward
                break;
            default:
                super.onBackPressed();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up follows the same rules as Back; every item is reported as handled.
            onBackPressed();
        }

        return true;
    }
}
