/*
 * Runs a three-step registration flow, showing one fragment per step and highlighting that step's
 * indicator in the steps strip. Step fragments drive navigation through the MultistepActivity
 * methods. goToNextStep and goToPreviousStep move relative to currentStep through goToStep, which
 * is the only place fragments are swapped. Moving past step 3 or before step 1 finishes the
 * activity. Across recreation only currentStep is saved, because the fragment manager restores the
 * shown fragment itself.
 */
package com.dalviro.customerportalapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.fragment.register.RegisterStep1Fragment;
import com.dalviro.customerportalapp.fragment.register.RegisterStep2Fragment;
import com.dalviro.customerportalapp.fragment.register.RegisterStep3Fragment;

public class RegisterActivity extends AppCompatActivity implements MultistepActivity {
    private static final String TAG = "RegisterActivity";
    /**
     * Reported through getStepCount, but goToStep handles steps 1 to 3 by hand, so the two must be
     * changed together.
     */
    private static final int STEP_COUNT = 3;

    private LinearLayout stepsUi;
    /**
     * One-based index of the shown step; it stays 0 until goToStep or the restore path sets it.
     */
    private int currentStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        stepsUi = findViewById(R.id.steps);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.w(TAG, "Could not get ActionBar");
        }

        if (savedInstanceState == null) {
            goToStep(1);
        } else {
            // The system restores the step's fragment with what was entered, so only the step
            // and its indicator are set again.
            currentStep = savedInstanceState.getInt("currentStep");
            // Indicators are looked up by position here, child 0 for step 1, while goToStep uses
            // their ids, so the strip's children must stay in step order.
            stepsUi.getChildAt(currentStep - 1).setBackgroundColor(getResources().getColor(R.color.colorAccent));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            // Up closes registration outright instead of stepping back one step.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("currentStep", currentStep);
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getCurrentStep() {
        return currentStep;
    }

    @Override
    public void goToStep(int number)
    {
        currentStep = number;

        Fragment nextFrag;
        int normalBackground = getResources().getColor(R.color.colorSecondary);
        int highlightedBackground = getResources().getColor(R.color.colorAccent);

        // All three indicators are reset before one is highlighted, so exactly one stays lit for
        // steps 1 to 3.
        stepsUi.findViewById(R.id.step1).setBackgroundColor(normalBackground);
        stepsUi.findViewById(R.id.step2).setBackgroundColor(normalBackground);
        stepsUi.findViewById(R.id.step3).setBackgroundColor(normalBackground);

        switch (number) {
            case 1:
                nextFrag = new RegisterStep1Fragment();
                getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, nextFrag)
                    .commit();
                stepsUi.findViewById(R.id.step1).setBackgroundColor(highlightedBackground);
                break;
            case 2:
                nextFrag = new RegisterStep2Fragment();
                getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, nextFrag)
                    .commit();
                stepsUi.findViewById(R.id.step2).setBackgroundColor(highlightedBackground);
                break;
            case 3:
                nextFrag = new RegisterStep3Fragment();
                getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, nextFrag)
                    .commit();
                stepsUi.findViewById(R.id.step3).setBackgroundColor(highlightedBackground);
                break;
            // Any number outside 1 to 3 ends the activity. For example, goToPreviousStep on step 1
            // calls goToStep(0), and goToNextStep on step 3 calls goToStep(4); both finish here
            // with no indicator lit.
            default:
                finish();
        }
    }

    @Override
    public void goToNextStep() {
        goToStep(currentStep + 1);
    }

    @Override
    public void goToPreviousStep() {
        goToStep(currentStep - 1);
    }

    @Override
    public int getStepCount() {
        return STEP_COUNT;
    }
}
