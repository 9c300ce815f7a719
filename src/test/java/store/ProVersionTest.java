/*
 * Opens each of four more-info screens from the pro version screen, checks the class each link
 * starts and the title that screen shows, then closes it. Restore is then pressed before and after
 * a purchase is recorded, and the toast is read each time. Link ids, screen classes and titles sit
 * in parallel arrays read with one index, so they must stay in the same order.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import io.dorrolor.stickery.Activities.ProVersionActivity;
import io.dorrolor.stickery.Activities.ProVersionBordersActivity;
import io.dorrolor.stickery.Activities.ProVersionFiltersActivity;
import io.dorrolor.stickery.Activities.ProVersionShapesActivity;
import io.dorrolor.stickery.Activities.ProVersionTextsActivity;

/** Job 21: the pro version screen's "more info" screens, restore and close. */
public class ProVersionTest extends StoreBase {
    @Test
    @SuppressWarnings("unchecked")
    public void moreInfoScreensOpenRestoreTellsOutcomeAndCloseLeaves() {
        ProVersionActivity pro = Robolectric.buildActivity(ProVersionActivity.class).setup().get();
        int[] links = {R.id.more_info_texts, R.id.more_info_borders, R.id.more_info_filters, R.id.more_info_shapes};
        Class<?>[] screens = {ProVersionTextsActivity.class, ProVersionBordersActivity.class, ProVersionFiltersActivity.class, ProVersionShapesActivity.class};
        String[] titles = {"Texts", "Borders", "Filters", "Shapes"};
        for (int i = 0; i < links.length; i++) {
            pro.findViewById(links[i]).performClick();
            Intent next = nextStarted(pro);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Built from the intent the link started, so the screen gets the same extras the link
            // sent; the cast to an Activity subclass is unchecked, hence the suppressed warning.
            Activity info = Robolectric.buildActivity((Class<? extends Activity>) screens[i], next).setup().get();
            assertEquals(titles[i], ((TextView) info.findViewById(R.id.pro_info_title)).getText().toString());
            info.findViewById(R.id.pro_info_close).performClick();
            assertTrue(info.isFinishing());
        }

        pro.findViewById(R.id.restore_button).performClick();
        idleFor(100);
        // Without a recorded purchase restore finds nothing; the second press, after recording,
        // reports Pro as active.
        assertEquals("No Pro purchase was found.", ShadowToast.getTextOfLatestToast());
        BillingClient.recordPurchaseForTest("stickery_pro_sub");
        pro.findViewById(R.id.restore_button).performClick();
        idleFor(100);
        assertEquals("Your Pro version is active.", ShadowToast.getTextOfLatestToast());

        pro.findViewById(R.id.close).performClick();
        assertTrue(pro.isFinishing());
    }
}
