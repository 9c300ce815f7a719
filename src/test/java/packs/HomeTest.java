package packs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.paywall.PaywallDialogFragment;
import app.ui.ExploreFragment;
import app.ui.OwnPacksFragment;
import io.dorrolor.stickery.Activities.HomeActivity;
import testing.AppTest;

public class HomeTest extends AppTest {

    /** Job 1: two pages, headers that follow taps and swipes, premium button and the first-install paywall. */
    @Test
    public void homeShowsPagesTabsPremiumAndFirstInstallPaywall() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.mainPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OwnPacksFragment));
        assertTrue(home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ExploreFragment));
        TextView premium = home.findViewById(R.id.premiumButton);
        assertTrue(premium.isShown());
        assertEquals(home.getString(R.string.go_pro_button), premium.getText().toString());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("subDetailsModal") instanceof PaywallDialogFragment);

        int blue = home.getColor(R.color.stickery_blue), gray = home.getColor(R.color.gray_tab_color);
        TextView create = home.findViewById(R.id.createLabel), explore = home.findViewById(R.id.exploreLabel);
        View underLine = home.findViewById(R.id.underLine);

        // A swipe to the left moves the underline with the page and, past half way, highlights Explore.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        assertEquals(pager.getWidth() * 0.3f, underLine.getX(), 1f);
        pager.endFakeDrag();
        frames(home);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(blue, explore.getCurrentTextColor());
        assertEquals(gray, create.getCurrentTextColor());

        // A tap on the Create header brings back the own packs page.
        home.findViewById(R.id.createLayout).performClick();
        frames(home);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0f, underLine.getX(), 0f);
        assertEquals(blue, create.getCurrentTextColor());
        assertEquals(gray, explore.getCurrentTextColor());
    }

    /** Draws the screen frame by frame for a second, as the display does (Robolectric draws nothing by itself). */
    private static void frames(HomeActivity home) {
        for (int i = 0; i < 60; i++) {
            idleFor(16);
            screenshot(home.getWindow().getDecorView());
        }
    }
}
