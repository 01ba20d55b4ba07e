package com.quavarix.gtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.NetworkDispatcher;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.google.android.material.navigation.NavigationView;

public class MainActivityTest extends AppTest {
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String header(MainActivity main, int id) {
        return text(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id));
    }

    @Test
    public void loggedOutOpensLoginAndLoggedInFillsDrawerHeader() {
        MainActivity main = start();
        assertEquals(LoginActivity.class.getName(), started(main));
        assertTrue(main.isFinishing());

        logIn();
        main = start();
        assertEquals("Tendai Moyo", header(main, R.id.tvUsername));
        assertEquals("buyer@gtl.example", header(main, R.id.tvUserEmail));
    }

    @Test
    public void unfinishedLoadingOrOffloadingAsksToContinue() {
        logIn();
        store().putString("truckNo", "AB77");
        store().putBoolean("isLoading", true);
        store().putBoolean("isOffloading", true);
        MainActivity main = start();
        assertTrue(dialogMessage().startsWith("You have not finished loading in truck no: AB77."));
        assertEquals("", header(main, R.id.tvUsername));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Tendai Moyo", header(main, R.id.tvUsername));

        main = start();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TruckBalesActivity.class.getName(), started(main));

        store().putBoolean("isLoading", false);
        main = start();
        assertTrue(dialogMessage().startsWith("You have not finished offloading from truck no: AB77."));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TruckBalesOffloadActivity.class.getName(), started(main));
    }

    @Test
    public void logoutFromMenuAndDrawerClearsLogin() {
        logIn();
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertFalse(store().getBoolean("isLoggedIn"));
        assertEquals(LoginActivity.class.getName(), started(main));
        assertTrue(main.isFinishing());

        logIn();
        main = start();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertFalse(store().getBoolean("isLoggedIn"));
        assertEquals(LoginActivity.class.getName(), started(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndCloseTheDrawer() {
        logIn();
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView nav = main.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_record_loading, R.id.nav_record_offloading, R.id.nav_main_system, R.id.nav_record_purchases};
        Class<?>[] screens = {RecordLoadingActivity.class, TrucksActivity.class, MainSystemActivity.class,
                com.journeyapps.barcodescanner.CaptureActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(Gravity.START, false);
            nav.getMenu().performIdentifierAction(items[i], 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawer.computeScroll(); // Robolectric draws nothing, so the closing slide is moved on by hand
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(drawer.isDrawerOpen(Gravity.START));
            assertEquals(screens[i].getName(), started(main));
        }
    }

    @Test
    public void scannedTicketIsVerifiedBeforePurchase() throws Exception {
        logIn();
        MainActivity main = start();
        main.findViewById(R.id.fab).performClick();
        scan(main, null);
        assertEquals("Failed to scan", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.fab).performClick();
        scan(main, "B2001");
        await(() -> ShadowToast.getTextOfLatestToast().equals("Ticket B2001 is not valid or already bought"));
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.fab).performClick();
        scan(main, "T2001");
        await(() -> ShadowToast.getTextOfLatestToast().equals("Ticket T2001 is valid"));
        assertEquals(RecordPurchasesActivity.class.getName(), started(main));
        assertEquals("T2001", store().getString("barcodeId"));
        assertEquals(2, store().getInt("seasonId"));
        assertEquals(3, store().getInt("marketId"));
        assertEquals(2, store().getInt("regionId"));
        assertEquals(7, store().getInt("districtId"));
        // each scan goes through the app's one request queue: its four network threads, no more
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count() <= 4);
    }
}
