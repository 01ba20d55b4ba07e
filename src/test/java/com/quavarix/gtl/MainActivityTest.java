package com.quavarix.gtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.google.android.material.navigation.NavigationView;

public class MainActivityTest extends AppTest {
    @Test
    public void loggedOutOpensLoginAndLoggedInFillsDrawerHeader() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        logIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Tendai Moyo", text(nav.getHeaderView(0).findViewById(R.id.tvUsername)));
        assertEquals("buyer@gtl.example", text(nav.getHeaderView(0).findViewById(R.id.tvUserEmail)));
    }
}
