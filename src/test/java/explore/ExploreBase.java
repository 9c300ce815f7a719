package explore;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.ui.ExploreFragment;
import io.dorrolor.stickery.Activities.HomeActivity;
import server.StickerServer;
import testing.AppTest;

/** Helpers of the explore, share and shared-link tests. */
abstract class ExploreBase extends AppTest {
    private static String downUrl;

    /** Points the app at a server that was started and stopped: nothing answers there. */
    static void serverDown() throws IOException {
        if (downUrl == null) {
            StickerServer down = StickerServer.start(0);
            down.stop();
            downUrl = down.url();
        }
        System.setProperty("stickery.server", downUrl);
    }

    static void serverUp() {
        System.setProperty("stickery.server", server.url());
    }

    /** Like waitFor, also letting the clock run so that frames (layout) happen. */
    static void settle(BooleanSupplier condition) {
        waitFor(() -> {
            idleFor(50);
            return condition.getAsBoolean();
        });
    }

    static HomeActivity home(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    static View explorePage(HomeActivity home) {
        settle(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ExploreFragment && f.getView() != null));
        return home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ExploreFragment).findFirst().get().getView();
    }

    /** The list row (the direct child of a RecyclerView) that shows the text. */
    static View row(View root, String text) {
        View view = findText(root, text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }
}
