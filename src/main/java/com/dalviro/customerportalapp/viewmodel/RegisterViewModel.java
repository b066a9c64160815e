package com.dalviro.customerportalapp.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * Activity-scoped values that the registration steps hand on to each other: the account's location
 * and customer numbers from step 1, the e-mail and raw phone number from step 2.
 */
public class RegisterViewModel extends ViewModel {

    /**
     * Every field starts null and lives as long as the activity's ViewModel store. They survive
     * rotation but not the activity finishing.
     */
    private String location;
    private String customer;
    private String email;
    private String phone;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
