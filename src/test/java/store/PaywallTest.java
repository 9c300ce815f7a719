/*
 * Walks one paywall from the customize screen's pro-required dialog through its welcome step, the
 * offer view, the trial switch, the plan chooser, its two legal links, a purchase attempt that
 * fails, and finally a purchase recorded by BillingClient. Every step acts on the same dialog
 * view, so later checks depend on earlier choices. The yearly plan picked in the chooser is the
 * product the final purchase event names, and the trial switch stays on for the yearly offer text.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.spacemushrooms.stickery.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import app.binding.ProDetailsModalBinding;
import app.purchase.ViewUtils;
import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.StudioCustomizeActivity;

/** Job 20: the paywall a free user reaches from the pro dialog when saving a sticker with pro items. */
public class PaywallTest extends StoreBase {
    @Test
    public void offersTrialOptionsLinksUnpaidFlowAndRecordedPurchase() {
        // Passing true marks a pro shape as used, so saving hits the pro gate instead of saving.
        StudioCustomizeActivity studio = studio(true).get();
        studio.findViewById(R.id.save).performClick();
        idleFor(100);
        ((AlertDialog) dialogFragment(studio, "ProRequiredDialog").requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fragment is added before its view exists, so both must be present before requireView
        // returns a view rather than throwing.
        waitFor(() -> paywall(studio) != null && paywall(studio).getView() != null);
        View view = paywall(studio).requireView();
        ProDetailsModalBinding binding = paywall(studio).getBinding();
        TextView offer = view.findViewById(R.id.full_product_description);
        TextView hint = view.findViewById(R.id.paywall_trial_end_hint);

        // The first step, then the offers.
        assertTrue(visibleTexts(view).containsAll(Arrays.asList("Welcome to", "Make your own stickers")));
        // The close icon stays hidden on the welcome step and appears only once the offers are
        // shown.
        assertEquals(View.GONE, binding.closeImage.getVisibility());
        view.findViewById(R.id.full_product_purchase).performClick();
        idleFor(100);
        assertEquals(View.VISIBLE, binding.closeImage.getVisibility());
        assertEquals("€2.99 per week", offer.getText().toString());
        assertEquals("Continue", binding.continueText.getText().toString());
        assertEquals(View.INVISIBLE, hint.getVisibility());
        // Each control's bottom edge, in window coordinates, must not pass the dialog window's
        // height, so neither control is pushed below the bottom of the dialog.
        int windowHeight = paywall(studio).requireDialog().getWindow().getDecorView().getHeight();
        for (int id : new int[]{R.id.full_product_purchase, R.id.choose_pro_options}) {
            View control = view.findViewById(id);
            int[] at = new int[2];
            control.getLocationInWindow(at);
            assertTrue(at[1] + control.getHeight() <= windowHeight);
        }

        // The trial switch swaps in the trial offer and its labels.
        binding.trialSwitch.performClick();
        idleFor(100);
        assertEquals("Free trial enabled", binding.trialSwitch.getText().toString());
        assertEquals("7 days free, then €2.99 per week", offer.getText().toString());
        assertEquals("Start free trial", binding.continueText.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("When the trial ends you pay €2,99. Cancel any time before.", hint.getText().toString());

        // Pro options: the yearly plan, with its savings.
        view.findViewById(R.id.choose_pro_options).performClick();
        idleFor(100);
        ViewGroup plans = (ViewGroup) dialogFragment(studio, "ChooseProOptionModal").requireView();
        // The chooser's root holds three plan rows; the third is taken as the yearly one.
        assertEquals(3, plans.getChildCount());
        TextView yearly = (TextView) plans.getChildAt(2);
        // The row's text is passed as the failure message, so a mismatch shows what the row
        // actually says.
        assertTrue(yearly.getText().toString(), yearly.getText().toString().endsWith("€29.99 per year  Save 80%"));
        yearly.performClick();
        idleFor(500);
        assertEquals("7 days free, then €29.99 per year", offer.getText().toString());

        // Terms and privacy open in the browser.
        int[] links = {R.id.paywall_terms_of_service, R.id.paywall_privacy_policy};
        String[] pages = {"terms/app-terms-android.html", "privacy/app-privacy-policy-android.html"};
        for (int i = 0; i < links.length; i++) {
            view.findViewById(links[i]).performClick();
            // nextStarted takes intents in the order they were started, so each click must be
            // followed by its own check.
            Intent link = nextStarted(studio);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("https://www.studio.example/" + pages[i], link.getDataString());
        }

        // Continue: this store takes no payment, so the error is logged and nothing unlocks.
        view.findViewById(R.id.full_product_purchase).performClick();
        idleFor(100);
        List<String> events = eventNames();
        // Only the last two events are compared, since earlier steps logged events of their own.
        assertEquals(Arrays.asList("ce_purchase_initialized", "ce_purchase_error"), events.subList(events.size() - 2, events.size()));
        assertTrue(ViewUtils.isFree());
        assertNotNull(paywall(studio));

        // A purchase the store records unlocks Pro and closes the paywall; the sticker now saves.
        BillingClient.recordPurchaseForTest("stickery_pro_sub");
        idleFor(100);
        assertNull(paywall(studio));
        assertTrue(ViewUtils.isPremium());
        Bundle bought = event("ce_did_purchase");
        // The product id is the package name plus .year-pro because the yearly plan was picked
        // earlier.
        assertEquals(studio.getPackageName() + ".year-pro", bought.getString("cp_product_id"));
        assertEquals("EUR", bought.getString("cp_currency_code"));
        assertEquals("29", bought.getString("cp_price"));
        studio.findViewById(R.id.save).performClick();
        waitFor(studio::isFinishing);
        assertEquals(DetailPackActivity.class.getName(), nextStarted(studio).getComponent().getClassName());
    }
}
