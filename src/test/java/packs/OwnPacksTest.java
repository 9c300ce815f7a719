/*
 * Covers the own-pack life cycle across the home screen, the pack form and the pack screen:
 * creating, editing, deleting, listing and reloading after a restart. Screens are chained by hand.
 * A click records a started intent, the test builds the next activity from it, and a finished
 * form's result is fed back with receiveResult so the caller reacts as after a real return.
 * openForm, send and createPack wrap that chain, and ownPacksPage finds the own-packs fragment's
 * view in the home screen. Packs are read back through StickerRepository on the activities' Realm
 * instance.
 */
package packs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import app.purchase.ImageFiles;
import app.ui.OwnPacksFragment;
import data.StickerRepository;
import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.FormPackActivity;
import io.dorrolor.stickery.Activities.HomeActivity;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.realm.Realm;
import testing.AppTest;

public class OwnPacksTest extends AppTest {

    /** Job 2: create → the form refuses an empty author, then makes an own, editable pack that opens at once. */
    @Test
    public void createPack() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The refused attempt uses its own form, opened from the home page.
        FormPackActivity form = openForm(home);
        // An author of only spaces is refused like an empty one, so the form stays open and
        // alerts.
        send(form, "Cats", "   ");
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.fill_the_fields), alertText());
        // Closing the alert leaves no alert and no pack behind.
        click(dialog(), form.getString(R.string.close));
        assertNull(alertText());
        assertTrue(StickerRepository.findOwnedStickerPacks(home.realm).isEmpty());
        // Consumes the form intent that openForm only peeked at, so the next chain reads its own
        // intents.
        shadowOf(home).getNextStartedActivity();

        // Name and author are padded with spaces to check how each is stored: the name comes back
        // trimmed, and the publisher keeps one trailing space.
        DetailPackActivity detail = createPack(home, "  Cats ", " Ann ").get();
        List<StickerPack> packs = StickerRepository.findOwnedStickerPacks(home.realm);
        assertEquals(1, packs.size());
        StickerPack pack = packs.get(0);
        assertEquals("Cats", pack.name);
        assertEquals("Ann ", pack.getPublisher());
        // A pack made in the form is both own and editable.
        assertTrue(pack.isOwn && pack.isEditable);
        assertEquals("Cats", ((TextView) detail.findViewById(R.id.packNameTopBar)).getText().toString());
        // The add button on the pack screen shows for an own, editable pack.
        assertTrue(detail.findViewById(R.id.floatingBarButtonRight).isShown());
    }

    /** Job 3: options → edit saves the changed name and author; options → delete asks, then removes pack, stickers and files. */
    @Test
    public void editThenDeletePack() {
        StickerPack pack = ownPack(2);
        // The id is copied out now, because a deleted Realm object can no longer be read.
        String id = pack.identifier;
        // The file paths are built before deletion so that their absence can be checked
        // afterwards; two stickers give sticker0.webp and sticker1.webp.
        List<File> files = List.of(ImageFiles.getCacheFile(id, "sticker0.webp"), ImageFiles.getCacheFile(id, "sticker1.webp"),
                ImageFiles.getCacheFile(id, pack.trayImageFile), ImageFiles.getCacheFile(id, pack.hqTrayImageFile));
        ActivityController<DetailPackActivity> detailController = Robolectric.buildActivity(DetailPackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailPackActivity.class).putExtra("stickerPackId", id)).setup();
        DetailPackActivity detail = detailController.get();

        detail.findViewById(R.id.options_button).performClick();
        click(dialog(), detail.getString(R.string.edit_pack));
        // The pack screen is paused while the form is in front and resumed after the result, as in
        // a real return.
        detailController.pause();
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        FormPackActivity form = Robolectric.buildActivity(FormPackActivity.class, editIntent).setup().get();
        assertEquals("My pack", ((EditText) form.findViewById(R.id.packName)).getText().toString());
        // The author field is compared trimmed, as it may carry surrounding spaces.
        assertEquals("Me", ((EditText) form.findViewById(R.id.packAuthor)).getText().toString().trim());
        send(form, "Good dogs", "Bea");
        // The form hands back the edited pack's id under packId.
        assertEquals(id, shadowOf(form).getResultIntent().getStringExtra("packId"));
        shadowOf(detail).receiveResult(editIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        detailController.resume();
        // The same managed Realm object shows the committed values without a fresh query.
        assertEquals("Good dogs", pack.name);
        assertEquals("Bea ", pack.getPublisher());
        assertEquals("Good dogs", ((TextView) detail.findViewById(R.id.packNameTopBar)).getText().toString());
        // An edit leaves the sticker count as it was.
        assertEquals("2 " + detail.getString(R.string.stickers), countLabel(detail.findViewById(R.id.floatingBar)));

        // First No, which must keep both the screen and the pack, then Yes, which must finish the
        // screen and remove the pack; the same steps run for each answer.
        for (int answer : new int[]{R.string.no, R.string.yes}) {
            detail.findViewById(R.id.options_button).performClick();
            click(dialog(), detail.getString(R.string.delete_pack));
            assertEquals(detail.getString(R.string.are_you_sure_delete_pack), alertText());
            // The dialog shows its button labels in upper case, so they are matched that way.
            click(dialog(), detail.getString(answer).toUpperCase());
            assertNull(alertText());
            assertEquals(answer == R.string.yes, detail.isFinishing());
            assertEquals(answer == R.string.yes, StickerRepository.findOwnedStickerPacks(detail.realm).isEmpty());
        }
        // The whole Sticker table is empty, so the stickers went with their pack, the only one
        // stored.
        assertTrue(detail.realm.where(Sticker.class).findAll().isEmpty());
        // The file name is the failure message, so a leftover file is named in the report.
        for (File file : files) assertFalse(file.getName(), file.exists());
    }

    /** Job 4: the grid shows each own pack with its sticker count and tray icon; count and empty labels follow; the Instagram banner closes for good. */
    @Test
    public void listOwnPacks() {
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        View page = ownPacksPage(home);
        // With no packs the empty label shows and the count reads 0 with the plural word.
        assertTrue(page.findViewById(R.id.noStickerPacksLabel).isShown());
        assertEquals("0 " + home.getString(R.string.packs), countLabel(page.findViewById(R.id.floatingBar)));

        // One pack without stickers and one with a single sticker cover the plural and singular
        // labels and both an empty and a full tray.
        ownPack(0);
        ownPack(1);
        // The list is read again on resume, so a pause and resume makes the new packs appear.
        homeController.pause().resume();
        idleFor(1000);
        assertFalse(page.findViewById(R.id.noStickerPacksLabel).isShown());
        assertEquals("2 " + home.getString(R.string.packs), countLabel(page.findViewById(R.id.floatingBar)));
        RecyclerView grid = page.findViewById(R.id.packsList);
        // The grid starts with a title row, then shows each pack's name and count in creation
        // order; one sticker takes the singular word.
        assertEquals(List.of(home.getString(R.string.your_sticker_packs), "My pack", "0 " + home.getString(R.string.stickers), "My pack", "1 " + home.getString(R.string.sticker)),
                visibleTexts(grid));
        // Position 0 is the title, so the two packs sit at 1 and 2.
        ImageView emptyTray = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.packTrayIcon);
        ImageView fullTray = grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.packTrayIcon);
        // The tray image is loaded after binding, so the test polls until it has a real width.
        waitFor(() -> fullTray.getDrawable() != null && fullTray.getDrawable().getIntrinsicWidth() > 0);
        // The pack without stickers has no tray, so it shows no image or one without size.
        assertTrue(emptyTray.getDrawable() == null || emptyTray.getDrawable().getIntrinsicWidth() <= 0);

        page.findViewById(R.id.closeInsta).performClick();
        idleFor(1000);
        // Closing slides the banner 400 pixels down.
        assertEquals(400f, page.findViewById(R.id.showInstagram).getTranslationY(), 0.5f);
        // A new home screen made after this one is destroyed shows the banner gone, so the closing
        // outlives the activity.
        homeController.pause().stop().destroy();
        View later = ownPacksPage(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals(View.GONE, later.findViewById(R.id.showInstagram).getVisibility());
    }

    /** A pack created before the app restarts is read back from the stored file and listed after it. */
    @Test
    public void packCreatedBeforeRestartIsListedAfterIt() {
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<DetailPackActivity> detailController = createPack(homeController.get(), "Birds", "Cy");
        StickerPack before = StickerRepository.findOwnedStickerPacks(detailController.get().realm).get(0);
        detailController.pause().stop().destroy();
        homeController.pause().stop().destroy();

        // Running Realm.init again, as at app start, makes the reopened home read the stored file
        // rather than objects held in memory.
        Realm.init(RuntimeEnvironment.getApplication()); // what StickeryApp.onCreate does at each start
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StickerPack after = StickerRepository.findOwnedStickerPacks(home.realm).get(0);
        // A different object with the same identifier shows the pack was read back rather than
        // reused.
        assertNotSame(before, after);
        assertEquals(before.identifier, after.identifier);
        View page = ownPacksPage(home);
        // One pack takes the singular word in the count.
        assertEquals("1 " + home.getString(R.string.pack), countLabel(page.findViewById(R.id.floatingBar)));
        assertTrue(visibleTexts(page.findViewById(R.id.packsList)).contains("Birds"));
    }

    private static View ownPacksPage(HomeActivity home) {
        // The fragment lives in the home pager; requireView fails if its view has not been made
        // yet.
        return home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof OwnPacksFragment)
                .findFirst().get().requireView();
    }

    private static FormPackActivity openForm(HomeActivity home) {
        ownPacksPage(home).findViewById(R.id.floatingBarButtonRight).performClick();
        // Peeks rather than takes, so the form intent stays recorded for createPack to consume
        // later.
        Intent intent = shadowOf(home).peekNextStartedActivity();
        return Robolectric.buildActivity(FormPackActivity.class, intent).setup().get();
    }

    /**
     * Fills both fields and presses create; callers check whether the form finished or alerted.
     */
    private static void send(FormPackActivity form, String name, String author) {
        ((EditText) form.findViewById(R.id.packName)).setText(name);
        ((EditText) form.findViewById(R.id.packAuthor)).setText(author);
        form.findViewById(R.id.create).performClick();
    }

    /** Own packs page → create → form sent → the result makes the page open the new pack, which is built here. */
    private static ActivityController<DetailPackActivity> createPack(HomeActivity home, String name, String author) {
        FormPackActivity form = openForm(home);
        send(form, name, author);
        assertTrue(form.isFinishing());
        // Taking the recorded form intent lets receiveResult be tied to the request the home
        // screen made.
        Intent formIntent = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // The home page answers the form's result by starting the pack screen for the new pack.
        Intent detailIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailPackActivity.class.getName(), detailIntent.getComponent().getClassName());
        return Robolectric.buildActivity(DetailPackActivity.class, detailIntent).setup();
    }
}
