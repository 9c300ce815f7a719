/*
 * Robolectric tests of the explore page, using ExploreBase helpers to point the app at a dead or
 * live server and to wait for layout. The first test starts with the server down and checks the
 * empty state. It then reloads with the server up and checks which categories and packs stay in
 * Realm, how each category format is laid out, and how a tapped pack opens. The second test stores
 * eight old categories and checks that they show while offline, even after scrolling. It then
 * checks that a reachable server removes them.
 */
package explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.stream.Collectors;

import data.StickerRepository;
import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.HomeActivity;
import io.dorrolor.stickery.Models.Category;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Models.StickerPacksAPI;
import io.realm.Realm;

/** Job 5: the explore page. */
public class ExploreTest extends ExploreBase {

    @Test
    public void failedLoadReloadsThenShowsServerCategoriesAndOpensTappedPack() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        ownPack("own", 3);
        realm.beginTransaction();
        // It has a server id and is not created through ownPack, so the refresh is expected to
        // delete it, while the "own" pack must stay.
        StickerPack gone = realm.createObject(StickerPack.class, "gone"); // a server pack the server no longer lists
        gone.id = 99;
        gone.setPublisher("Old");
        realm.commitTransaction();

        // The app starts while nothing answers, so the first load fails. serverUp in finally
        // restores the URL even if an assertion throws, so later steps and tests reach the server.
        serverDown();
        HomeActivity home;
        View page;
        try {
            home = home(new Intent());
            page = explorePage(home);
            View noPacks = page.findViewById(R.id.no_sticker_packs);
            // settle lets frames run until the failure view shows; by then the loading indicator
            // must be gone.
            settle(() -> noPacks.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, page.findViewById(R.id.loadingPacks).getVisibility());
        } finally {
            serverUp();
        }

        // Reload is clicked after the server is back, so the same page loads again without a new
        // activity.
        page.findViewById(R.id.reload_packs).performClick();
        RecyclerView list = page.findViewById(R.id.exploreParentRecyplerView);
        // More than one row plus a pack title means both categories have been bound.
        settle(() -> list.getChildCount() > 1 && findText(page, "Colour Pops") != null);
        assertEquals(View.GONE, page.findViewById(R.id.no_sticker_packs).getVisibility());
        // Exactly the three server categories remain, in server order; none of the stored ones are
        // left.
        assertEquals("[Featured, Everyday, Artists]", StickerRepository.findCategories(realm).stream()
                .map(category -> category.name).collect(Collectors.toList()).toString());
        assertNull(StickerRepository.findStickerPackByIdentifier(realm, "gone"));
        assertNotNull(StickerRepository.findStickerPackByIdentifier(realm, "own"));

        // Format 2 is a titled horizontal strip, format 1 a two-column grid under a header.
        RecyclerView strip = list.getChildAt(0).findViewById(R.id.exploreRecycler1);
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) strip.getLayoutManager()).getOrientation());
        assertNotNull(findText(list.getChildAt(0), "Featured"));
        assertNotNull(findText(strip, "Doodles"));
        RecyclerView grid = list.getChildAt(1).findViewById(R.id.exploreRecycler1);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertNotNull(findText(grid, "Everyday"));

        // The listed pack has no stickers yet: a tap fetches and stores it, then opens it.
        row(grid, "Colour Pops").performClick();
        // The tap fetches the pack before opening it, so the test waits for the activity start
        // instead of reading it at once.
        settle(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailPackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("server-pack-2", open.getStringExtra("stickerPackId"));
        // The fetch stored the pack's three stickers before the detail screen started.
        assertEquals(3, StickerRepository.findStickerPackByIdentifier(realm, "server-pack-2").stickers.size());
        DetailPackActivity detail = Robolectric.buildActivity(DetailPackActivity.class, open).setup().get();
        assertTrue(visibleTexts(detail.getWindow().getDecorView()).contains("Colour Pops"));

        // Now current, it opens at once without a request.
        row(grid, "Colour Pops").performClick();
        // No settle here: the start must already have happened inside performClick.
        assertEquals("server-pack-2", shadowOf(home).getNextStartedActivity().getStringExtra("stickerPackId"));
    }

    /** Stored strips show while the server is down, also when scrolled so rows are reused. */
    @Test
    public void storedCategoriesShowWhileServerIsDownAndAreDroppedOnceItNoLongerListsThem() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Eight categories with ids 92 to 99, each a horizontal strip holding one pack, which is
        // enough rows to push some out of view.
        for (int i = 0; i < 8; i++) {
            Category old = realm.createObject(Category.class, 92 + i);
            old.name = "Old";
            old.order = i;
            old.format = 2;
            old.sticker_packs = realm.createObject(StickerPacksAPI.class);
            StickerPack pack = realm.createObject(StickerPack.class, "old-pack-" + i);
            pack.name = "Old pack " + i;
            pack.setPublisher("Old");
            old.sticker_packs.packs.add(pack);
        }
        realm.commitTransaction();

        serverDown();
        try {
            View page = explorePage(home(new Intent()));
            settle(() -> findText(page, "Old pack 0") != null);
            RecyclerView list = page.findViewById(R.id.exploreParentRecyplerView);
            // Scrolling far down and back makes the RecyclerView reuse row holders, and the
            // rebound rows must still show the right pack.
            list.scrollBy(0, 10000);
            settle(() -> findText(page, "Old pack 7") != null);
            list.scrollBy(0, -10000);
            settle(() -> findText(page, "Old pack 0") != null);
        } finally {
            serverUp();
        }
        // A new home screen with the server up loads fresh categories.
        View page = explorePage(home(new Intent()));
        settle(() -> findText(page, "Featured") != null);
        assertNull(findText(page, "Old"));
        // Id 99 is the last old category; it and its packs are deleted from Realm, not just
        // hidden.
        assertNull(StickerRepository.findCategoryById(realm, 99));
        assertNull(StickerRepository.findStickerPackByIdentifier(realm, "old-pack-0"));
    }
}
