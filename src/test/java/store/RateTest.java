package store;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.play.core.review.ReviewManager;
import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.StudioCustomizeActivity;

/** Job 22: the first free sticker asks for a rating; nothing asks again in this install. */
public class RateTest extends StoreBase {
    @Test
    public void firstFreeStickerAsksForRatingOncePerInstall() {
        int flows = ReviewManager.getLaunchedFlows();
        StudioCustomizeActivity studio = studio(false).get();
        studio.findViewById(R.id.save).performClick();
        waitFor(studio::isFinishing);
        Intent packScreen = nextStarted(studio);
        DetailPackActivity pack = Robolectric.buildActivity(DetailPackActivity.class, packScreen).setup().get();
        assertEquals(flows + 1, ReviewManager.getLaunchedFlows());

        // A fully opened export drawer would ask too, but this install was asked already.
        pack.findViewById(R.id.arrowSubmenu).performClick();
        idleFor(2000);
        assertEquals(1f, pack.findViewById(R.id.overlayView).getAlpha(), 0f);
        assertEquals(flows + 1, ReviewManager.getLaunchedFlows());
        // Nor does the screen after a further free sticker.
        Robolectric.buildActivity(DetailPackActivity.class, packScreen).setup().get();
        assertEquals(flows + 1, ReviewManager.getLaunchedFlows());
    }
}
