/*
 * Checks when the start screen shows the paywall dialog to a free user, and that a recorded Pro
 * purchase hides both the paywall and the premium button. Each test builds several HomeActivity
 * instances in one process, so the state one instance leaves behind, such as having shown the
 * paywall, decides what the next one shows.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.dorrolor.stickery.Activities.HomeActivity;

/** Job 1, its paywall part: once per install and through the premium button for a free user; never for a Pro user. */
public class PaywallStartTest extends StoreBase {
    /**
     * An intent whose showing_paywall_on_start extra asks the start screen to open the paywall
     * even when this install has already seen it.
     */
    private static Intent startWithPaywall() {
        return new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("showing_paywall_on_start", true);
    }

    @Test
    public void freeUserSeesPaywallOncePerInstallAndThroughPremiumButton() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> paywall(home.get()) != null);
        paywall(home.get()).requireDialog().onBackPressed();
        waitFor(() -> paywall(home.get()) == null);
        // Pausing and resuming must not bring the dismissed paywall back; idleFor gives any
        // delayed show time to run.
        home.pause().resume();
        idleFor(500);
        assertNull(paywall(home.get()));

        View premium = home.get().findViewById(R.id.premiumButton);
        assertEquals(View.VISIBLE, premium.getVisibility());
        premium.performClick();
        waitFor(() -> paywall(home.get()) != null);

        // The same install started again: no paywall, unless the start asks for one.
        ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class).setup();
        idleFor(500);
        assertNull(paywall(again.get()));
        ActivityController<HomeActivity> asked = Robolectric.buildActivity(HomeActivity.class, startWithPaywall()).setup();
        waitFor(() -> paywall(asked.get()) != null);
    }

    @Test
    public void proUserSeesNeitherPaywallNorPremiumButton() {
        // The purchase is recorded before the activity is built, so the screen starts as Pro and
        // ignores the paywall extra.
        BillingClient.recordPurchaseForTest("stickery_pro_sub");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, startWithPaywall()).setup();
        idleFor(500);
        assertNull(paywall(home.get()));
        assertEquals(View.GONE, home.get().findViewById(R.id.premiumButton).getVisibility());
    }
}
