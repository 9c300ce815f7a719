/*
 * Base for the store and customize tests. Before each test it enables billing and clears recorded
 * analytics events; after each test it drops recorded purchases and resets BillingManager's
 * purchase state by reflection, so a purchase made in one test is not seen by the next. The static
 * helpers look up dialogs by fragment tag, read recorded events, build the customize screen on a
 * generated picture and take started intents from Robolectric.
 */
package store;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.paywall.PaywallDialogFragment;
import app.purchase.BillingManager;
import io.dorrolor.stickery.Activities.StudioCustomizeActivity;
import testing.AppTest;

/**
 * The store's tests start as a new process of a free user does (first paywall of the process, no
 * analytics yet) and leave no purchase behind for other tests.
 */
public abstract class StoreBase extends AppTest {
    @Before
    public void freshProcess() {
        BillingManager.Companion.getInstance().setEnabled(true);
        FirebaseAnalytics.events.clear();
    }

    @After
    public void forgetPurchases() throws Exception {
        BillingClient.clearPurchasesForTest();
        // The three private fields are reset by name, purchased to false and the others to null;
        // renaming any of them makes getDeclaredField throw NoSuchFieldException and the teardown
        // fail.
        for (String name : new String[] {"purchased", "fragmentManager", "selectedProduct"}) {
            Field field = BillingManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(BillingManager.Companion.getInstance(), name.equals("purchased") ? (Object) false : null);
        }
    }

    static PaywallDialogFragment paywall(FragmentActivity activity) {
        return (PaywallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("subDetailsModal");
    }

    static List<String> eventNames() {
        List<String> names = new ArrayList<>();
        // Iterates over a copy, so events logged while the loop runs do not change the list it
        // walks.
        for (FirebaseAnalytics.Event e : new ArrayList<>(FirebaseAnalytics.events)) names.add(e.name);
        return names;
    }

    static Bundle event(String name) {
        // Returns the parameters of the first event with that name; a missing event fails with the
        // full list of names to show what was logged instead.
        for (FirebaseAnalytics.Event e : new ArrayList<>(FirebaseAnalytics.events)) if (e.name.equals(name)) return e.params;
        throw new AssertionError(name + " not logged: " + eventNames());
    }

    /** An own pack and the customize screen on a picture of a disc, as the cut editors open it; waits for its render. */
    protected static ActivityController<StudioCustomizeActivity> studio(boolean proShapeUsed) {
        ownPack("store-pack", 0);
        // A 300 by 300 bitmap, transparent at first, with a red disc of radius 100 at its centre,
        // encoded as PNG so the picture has an opaque edge on transparent ground.
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(picture).drawCircle(150, 150, 100, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudioCustomizeActivity.class)
                .putExtra("stickerPackId", "store-pack")
                .putExtra("stickerImageByteArray", png.toByteArray())
                .putExtra("proShapeUsed", proShapeUsed);
        ActivityController<StudioCustomizeActivity> studio = Robolectric.buildActivity(StudioCustomizeActivity.class, intent).setup();
        // The latest dialog closing is taken as the end of the render; this assumes a dialog was
        // shown, since getLatestDialog gives null otherwise.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return studio;
    }

    protected static Intent nextStarted(FragmentActivity activity) {
        // Robolectric removes the intent it returns, so each call yields the next started activity
        // in order.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    protected static DialogFragment dialogFragment(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", fragment);
        return fragment;
    }
}
