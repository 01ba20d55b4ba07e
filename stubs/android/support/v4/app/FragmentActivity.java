/*
 * Stand-in for the Android Support Library's FragmentActivity, which no registry here serves.
 * zxing-android-embedded 3.5.0's IntentIntegrator names it (for its support-fragment constructor,
 * which the app never calls), so the class must exist for IntentIntegrator to load.
 */
package android.support.v4.app;

/**
 * Adds nothing to Activity in this stub, unlike the support library's class, which provides
 * getSupportFragmentManager.
 */
public class FragmentActivity extends android.app.Activity {
}
