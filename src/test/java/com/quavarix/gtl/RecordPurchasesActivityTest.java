package com.quavarix.gtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RecordPurchasesActivityTest extends AppTest {
    static RecordPurchasesActivity openWithTicket(String barcodeId) throws Exception {
        store().putString("barcodeId", barcodeId);
        store().putInt("seasonId", 2);
        store().putInt("marketId", 3);
        store().putInt("regionId", 2);
        store().putInt("districtId", 7);
        RecordPurchasesActivity purchases = Robolectric.buildActivity(RecordPurchasesActivity.class).setup().get();
        Spinner grades = purchases.findViewById(R.id.spinnerGrade);
        await(() -> grades.getAdapter() != null);
        return purchases;
    }

    @Test
    public void purchaseIsSavedThenTheNextTicketIsScanned() throws Exception {
        logIn();
        RecordPurchasesActivity early = Robolectric.buildActivity(RecordPurchasesActivity.class).create().get();
        type(early, R.id.editGrowerNo, "G-1042");
        type(early, R.id.editWeight, "98.5");
        early.findViewById(R.id.btnSavePruchases).performClick(); // before the grades have arrived
        assertEquals("Loading Grades", ShadowToast.getTextOfLatestToast());

        RecordPurchasesActivity purchases = openWithTicket("T2001");
        Spinner grades = purchases.findViewById(R.id.spinnerGrade);
        assertEquals(3, grades.getAdapter().getCount());
        assertEquals("B2O ($2.9/Kg)", grades.getAdapter().getItem(1));

        type(purchases, R.id.editGrowerNo, "G-1042");
        purchases.findViewById(R.id.btnSavePruchases).performClick();
        assertEquals("Enter all details", ShadowToast.getTextOfLatestToast());

        grades.setSelection(1);
        type(purchases, R.id.editWeight, "98.5");
        purchases.findViewById(R.id.btnSavePruchases).performClick();
        await(() -> ShadowToast.getTextOfLatestToast().equals("Purchase of ticket T2001 saved"));
        assertEquals("", text(purchases.findViewById(R.id.editWeight)));
        assertEquals(View.GONE, purchases.findViewById(R.id.btnSavePruchases).getVisibility());
        assertEquals(View.VISIBLE, purchases.findViewById(R.id.btnScan).getVisibility());
        assertNotNull(shadowOf(purchases).peekNextStartedActivityForResult());

        scan(purchases, "T2002");
        await(() -> purchases.findViewById(R.id.btnSavePruchases).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, purchases.findViewById(R.id.btnScan).getVisibility());
        assertEquals("T2002", store().getString("barcodeId"));

        RecordPurchasesActivity again = openWithTicket("T2001");
        type(again, R.id.editGrowerNo, "G-1042");
        type(again, R.id.editWeight, "98.5");
        again.findViewById(R.id.btnSavePruchases).performClick();
        await(() -> again.findViewById(R.id.btnSavePruchases).getVisibility() == View.GONE);
        assertEquals("Purchase not saved: ticket T2001 is unknown or already bought", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnScan).getVisibility());
    }
}
