package com.quavarix.gtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoadingTest extends AppTest {
    static TruckBalesActivity openTruck() throws Exception {
        logIn();
        store().putInt("truckId", 1);
        store().putString("truckNo", "AB1001");
        store().putString("driverName", "Tatenda Ncube");
        store().putBoolean("isLoading", true);
        TruckBalesActivity bales = Robolectric.buildActivity(TruckBalesActivity.class).setup().get();
        Spinner grades = bales.findViewById(R.id.spinnerGradeRebatch);
        await(() -> grades.getAdapter() != null);
        return bales;
    }

    @Test
    public void recordedLoadingOpensTheTruckBalesScreen() throws Exception {
        logIn();
        RecordLoadingActivity loading = Robolectric.buildActivity(RecordLoadingActivity.class).setup().get();
        type(loading, R.id.editDriverName, "Farai Chuma");
        type(loading, R.id.editDriverPhone, "+263771000111");
        type(loading, R.id.editTruckNo, "AEZ 4410");
        type(loading, R.id.editFromLoc, "Karoi");
        type(loading, R.id.editToLoc, "Harare");
        type(loading, R.id.editSealNo, "S-77");
        loading.findViewById(R.id.btnProcessLoading).performClick();
        assertEquals("Enter all details", ShadowToast.getTextOfLatestToast());

        type(loading, R.id.editSaleNo, "12");
        loading.findViewById(R.id.btnProcessLoading).performClick();
        await(loading::isFinishing);
        assertEquals(TruckBalesActivity.class.getName(), started(loading));
        assertEquals(23, store().getInt("truckId"));
        assertEquals("AEZ 4410", store().getString("truckNo"));
        assertEquals("Farai Chuma", store().getString("driverName"));
        assertTrue(store().getBoolean("isLoading"));

        TruckBalesActivity bales = Robolectric.buildActivity(TruckBalesActivity.class).setup().get();
        assertEquals("AEZ 4410", text(bales.findViewById(R.id.tvTruckNo)));
        assertEquals("Farai Chuma", text(bales.findViewById(R.id.tvDriverName)));
    }

    @Test
    public void balesAreScannedOntoTheTruckThenLoadingEnds() throws Exception {
        TruckBalesActivity bales = openTruck();
        View result = bales.findViewById(R.id.tvResult);
        TruckBalesActivity early = Robolectric.buildActivity(TruckBalesActivity.class).create().get();
        early.findViewById(R.id.btnScanRebatched).performClick();
        scan(early, "B2003");
        early.findViewById(R.id.btnSaveTicket).performClick(); // before the grades have arrived
        assertEquals(View.VISIBLE, early.findViewById(R.id.btnSaveTicket).getVisibility());

        bales.findViewById(R.id.btnScanTicket).performClick();
        scan(bales, "B2001");
        await(() -> text(result).startsWith("Bale Loaded"));
        assertEquals("Bale Loaded\nGrade: A1L \nWeight: 120.0 Kg", text(result));

        bales.findViewById(R.id.btnScanTicket).performClick();
        scan(bales, "B2001");
        await(() -> text(result).equals("Ticket B2001 is not bought or already loaded"));

        bales.findViewById(R.id.btnScanRebatched).performClick();
        scan(bales, "B2002");
        assertEquals(View.VISIBLE, bales.findViewById(R.id.btnSaveTicket).getVisibility());
        assertEquals(View.VISIBLE, bales.findViewById(R.id.spinnerGradeRebatch).getVisibility());
        type(bales, R.id.editWeightRebatch, "90");
        ((Spinner) bales.findViewById(R.id.spinnerGradeRebatch)).setSelection(2);
        bales.findViewById(R.id.btnSaveTicket).performClick();
        assertEquals(View.GONE, bales.findViewById(R.id.btnSaveTicket).getVisibility());
        assertEquals(View.GONE, bales.findViewById(R.id.editWeightRebatch).getVisibility());
        await(() -> text(result).equals("Bale Loaded\nGrade: C3K \nWeight: 90.0 Kg"));

        bales.findViewById(R.id.btnFinishLoading).performClick();
        assertEquals("Are you sure you have loaded all required bales in this Truck?", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(bales.isFinishing());
        assertFalse(store().getBoolean("isLoading"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialog());
    }

    @Test
    public void finishingWithoutBalesAsksAndNoKeepsTheLoading() throws Exception {
        TruckBalesActivity bales = openTruck();
        bales.findViewById(R.id.btnFinishLoading).performClick();
        assertEquals(bales.getString(R.string.no_bale), text(bales.findViewById(R.id.tvResult)));
        assertEquals("You have not loaded any bale in this truck. Are you sure you want to close?", dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(bales.isFinishing());
        assertTrue(store().getBoolean("isLoading"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(dialogMessage().startsWith("You have not finished loading in truck no: AB1001."));
    }
}
