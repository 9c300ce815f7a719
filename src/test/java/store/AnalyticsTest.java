/*
 * Drives a fresh install through two app starts and the first-install paywall, checking after each
 * stage the exact ordered list of event names recorded in FirebaseAnalytics.events. It also checks
 * the parameters of the first-open event, and the user id and session id the logger sets. Clearing
 * the event list between stages means each assertEquals sees only that stage's events, so the
 * order of clears and checks matters.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import app.purchase.AnalyticsLogger;
import io.dorrolor.stickery.Activities.HomeActivity;

/** Job 23: first open, session start and paywall events reach the analytics stand-in. */
public class AnalyticsTest extends StoreBase {
    @Test
    public void firstOpenSessionStartAndPaywallEventsAreLogged() {
        idleFor(5100);
        assertEquals(Arrays.asList("ce_first_open", "ce_session_start"), eventNames());
        Bundle firstOpen = event("ce_first_open");
        assertTrue(firstOpen.getBoolean("cp_is_fresh_install"));
        // The default of true means a missing key fails too; only a stored false passes.
        assertFalse(firstOpen.getBoolean("cp_installed_before_gca", true));
        // Four-digit year, two-digit month and day, a two-digit time of day and then a literal Z,
        // separated as shown.
        assertTrue(firstOpen.getString("cp_first_install_date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Z"));
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(AnalyticsLogger.Companion.getInstance().getUserId(), analytics.userId);
        assertEquals(12, analytics.defaultEventParameters.getString("cp_session_id").length());

        // The same install started again: a session start only.
        FirebaseAnalytics.events.clear();
        // Running Application.onCreate again in the same environment counts as a second start:
        // install state survives, so no first-open event is expected.
        RuntimeEnvironment.getApplication().onCreate();
        idleFor(5100);
        assertEquals(Arrays.asList("ce_session_start"), eventNames());

        // The first-install paywall: shown, continue to the offers, close.
        FirebaseAnalytics.events.clear();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> paywall(home.get()) != null);
        View paywall = paywall(home.get()).requireView();
        paywall.findViewById(R.id.full_product_purchase).performClick();
        waitFor(() -> paywall.findViewById(R.id.full_product_close).getVisibility() == View.VISIBLE);
        paywall.findViewById(R.id.full_product_close).performClick();
        waitFor(() -> paywall(home.get()) == null);
        assertEquals(Arrays.asList("ce_splashscreen_did_appear", "ce_splash_continue_tap", "ce_paywall_appear", "ce_paywall_dismissed"), eventNames());
    }
}
