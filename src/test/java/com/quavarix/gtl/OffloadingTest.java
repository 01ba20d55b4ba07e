package com.quavarix.gtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class OffloadingTest extends AppTest {
    static void showRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void seasonTrucksAreListedByPagesAndARowStartsOffloading() throws Exception {
        logIn();
        ActivityController<TrucksActivity> controller = Robolectric.buildActivity(TrucksActivity.class).create();
        controller.get().findViewById(R.id.btnSearchTrucks).performClick(); // before the seasons have arrived
        TrucksActivity trucks = controller.start().postCreate(null).resume().visible().get();
        Spinner seasons = trucks.findViewById(R.id.spinner);
        await(() -> seasons.getAdapter() != null);
        assertEquals("2026 Season", seasons.getAdapter().getItem(0));
        seasons.setSelection(1);
        trucks.findViewById(R.id.btnSearchTrucks).performClick();
        assertEquals(1, store().getInt("seasonId"));

        RecyclerView list = trucks.findViewById(R.id.trucksListView);
        await(() -> list.getAdapter() != null);
        assertEquals(20, list.getAdapter().getItemCount());
        showRow(list, 0);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("AB1001", text(first.findViewById(R.id.tvTruckNumber)));
        assertEquals("Tatenda Ncube", text(first.findViewById(R.id.tvTruckDriver)));
        assertEquals("2025-06-01", text(first.findViewById(R.id.tvTruckDate)));
        assertEquals("Marondera - Harare", text(first.findViewById(R.id.tvTruckRoute)));

        list.scrollBy(0, 10000); // the last row, out of view and back before the next page arrives
        list.scrollBy(0, -10000);
        list.scrollBy(0, 10000);
        await(() -> list.getAdapter().getItemCount() >= 22);
        showRow(list, 21);
        await(() -> "No Trucks Found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(trucks.getHasMoreTrucks());
        assertEquals(22, list.getAdapter().getItemCount());

        trucks.findViewById(R.id.btnSearchTrucks).performClick();
        list.scrollBy(0, -10000); // scrolled while the new search is pending
        await(() -> list.getAdapter().getItemCount() == 20);
        showRow(list, 19);
        await(() -> list.getAdapter().getItemCount() == 22);

        showRow(list, 0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Are you sure you want to offload this Truck?", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TruckBalesOffloadActivity.class.getName(), started(trucks));
        assertEquals(1, store().getInt("truckId"));
        assertEquals(2, store().getInt("noLoads"));
        assertEquals("AB1001", store().getString("truckNo"));
        assertEquals("Tatenda Ncube", store().getString("driverName"));
        assertEquals(0, store().getInt("offloadedCount"));
        assertTrue(store().getBoolean("isOffloading"));
    }

    @Test
    public void offloadedBalesAreCountedAgainstTheTruckLoads() throws Exception {
        logIn();
        store().putInt("truckId", 1);
        store().putInt("noLoads", 2);
        store().putString("truckNo", "AB1001");
        store().putString("driverName", "Tatenda Ncube");
        store().putBoolean("isOffloading", true);
        TruckBalesOffloadActivity offload = Robolectric.buildActivity(TruckBalesOffloadActivity.class).setup().get();
        assertEquals("AB1001", text(offload.findViewById(R.id.tvTruckNo)));
        View result = offload.findViewById(R.id.tvResult);

        String[] tickets = {"L1001", "L1001", "L1002"};
        String[] shown = {"Offloaded Bale\nGrade: B2O \nWeight: 91.0 Kg", "Ticket L1001 is not on this truck or already offloaded",
                "Ticket L1002 is not on this truck or already offloaded"};
        for (int i = 0; i < tickets.length; i++) {
            offload.findViewById(R.id.btnScanTicket).performClick();
            scan(offload, tickets[i]);
            String expected = shown[i];
            await(() -> text(result).equals(expected));
        }
        assertEquals(1, store().getInt("offloadedCount"));

        offload.onBackPressed();
        assertEquals("You have not offloaded all bales, This truck has 2 bales, You offloaded 1 bales. "
                + "Are you sure you still want to close?", dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(offload.isFinishing());

        offload.findViewById(R.id.btnScanTicket).performClick();
        scan(offload, "L1023");
        await(() -> store().getInt("offloadedCount") == 2);
        offload.onBackPressed();
        assertTrue(offload.isFinishing());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(dialogMessage().startsWith("You have not finished offloading from truck no: AB1001."));
        answer(DialogInterface.BUTTON_NEGATIVE);

        offload = Robolectric.buildActivity(TruckBalesOffloadActivity.class).setup().get();
        offload.findViewById(R.id.btnFinishLoading).performClick();
        assertEquals("Seems you have offloaded all bales, Close now?", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(offload.isFinishing());
        assertFalse(store().getBoolean("isOffloading"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialog());
    }
}
