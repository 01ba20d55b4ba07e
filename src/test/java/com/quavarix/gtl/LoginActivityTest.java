package com.quavarix.gtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {
    @Test
    public void loginOpensMainScreenOnlyForGoodCredentials() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        type(login, R.id.editTextEmail, "buyer@gtl.example");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Enter Email address and Password", ShadowToast.getTextOfLatestToast());

        type(login, R.id.editTextPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        await(() -> ShadowToast.getTextOfLatestToast().equals("Wrong email address or password"));
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.editTextPassword, "buyer123");
        login.findViewById(R.id.btnLogin).performClick();
        await(login::isFinishing);
        assertEquals(MainActivity.class.getName(), started(login));
        assertEquals(1, store().getInt("userId"));
        assertEquals("Tendai Moyo", store().getString("name"));
        assertEquals("buyer@gtl.example", store().getString("emailAddress"));
        assertTrue(store().getBoolean("isLoggedIn"));
    }
}
