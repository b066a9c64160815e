package com.dalviro.customerportalapp.model.customerportal;

/**
 * Quick-pay settings nested in HomeState. The app reads none of them, so the model keeps no
 * properties; JSONUtil still builds it from the "quickPayConfig" object.
 */
public class QuickPayConfig {

    /**
     * Prints no fields, since the class keeps none.
     */
    @Override
    public String toString() {
        return "QuickPayConfig{}";
    }
}
