package com.quavarix.gtl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Backend;

/** Runs the app under Robolectric against the backend stand-in, started fresh from its data file for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void startBackend() throws Exception {
        Backend.start(Path.of("stubs/backend-data.txt"));
    }

    /** Runs the main looper until the condition holds, so Volley's answers are delivered. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The class name of the screen that the activity opened last. */
    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Hands the activity the scanner's answer: a barcode, or a cancelled scan for null. */
    static void scan(Activity activity, String barcode) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity(); // the scanner: not what the scan opens next
        shadowOf(activity).receiveResult(request, barcode == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", barcode));
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String dialogMessage() {
        return text(dialog().findViewById(android.R.id.message));
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TinyDB store() {
        return new TinyDB(org.robolectric.RuntimeEnvironment.getApplication());
    }

    static void logIn() {
        store().putInt("userId", 1);
        store().putString("name", "Tendai Moyo");
        store().putString("emailAddress", "buyer@gtl.example");
        store().putBoolean("isLoggedIn", true);
    }
}
