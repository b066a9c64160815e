package com.dalviro.customerportalapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends PortalTestCase {

    @Test
    public void signsInAndOpensTheDashboard() {
        MainActivity main = signIn("sam@example.com", "Password1");
        assertEquals("sam@example.com", User.getInstance().getEmail());
        assertTrue(main.getSharedPreferences("config", 0).getBoolean("outageApiEnabled", false));
    }
}
