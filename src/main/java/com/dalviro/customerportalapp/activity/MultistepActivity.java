package com.dalviro.customerportalapp.activity;

/**
 * A screen that walks the user through numbered steps.
 */
public interface MultistepActivity {

    int getCurrentStep();

    /**
     * Goes to the step specified.
     *
     * @param step step number to go to
     */
    void goToStep(int step);

    void goToNextStep();

    void goToPreviousStep();

    int getStepCount();
}
