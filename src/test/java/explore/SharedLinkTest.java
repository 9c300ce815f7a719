/*
 * Robolectric tests of sharing packs and opening shared links, run against the test server. The
 * helpers build a friend's pack with ownPack and upload it through the backend service. They also
 * open DetailPackActivity and press share to capture the text sent, and drive ImportPackActivity
 * until it finishes. The tests cover both share cases: an artist link and an uploaded own pack.
 * They check that a link opens a stored artist pack or the import screen, and that alerts appear
 * for a dead server or an unknown pack. They cover importing and then updating the same shared
 * pack, and an import with a missing HQ tray or a failing write.
 */
package explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.purchase.BitmapUtils;
import app.purchase.ImageFiles;
import data.ApiClient;
import data.StickerRepository;
import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.HomeActivity;
import io.dorrolor.stickery.Activities.ImportPackActivity;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.realm.Realm;

/** Jobs 16 (share a pack), 18 (open a shared link) and 19 (import a shared pack). */
public class SharedLinkTest extends ExploreBase {

    private static Intent link(String shareId) {
        // For example, share id "abc" gives <server url>share/abc as the intent data.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "share/" + shareId));
    }

    /** A pack shared from another phone: uploaded with its images, as DetailPackActivity does. */
    private static String friendsShareId() throws Exception {
        return friendsShareId(3, null);
    }

    /** The friend's pack with this many stickers, uploaded with the share_id it got before (or none). */
    private static String friendsShareId(int stickers, String shareId) throws Exception {
        // Each sticker count uses a different own pack on the phone side, but every upload is
        // renamed to friend-pack first.
        StickerPack pack = ownPack("friend-phone-" + stickers, stickers).generateSharedPack();
        pack.identifier = "friend-pack";
        pack.name = "Friend's pack";
        pack.share_id = shareId;
        // An earlier share_id makes the upload reuse that share, as the update test confirms; null
        // gets a new id. The returned id is the one links use.
        return ApiClient.getBackendService().sharePack(pack).execute().body().share_id;
    }

    /** Opens the import screen for the link, checks its sticker list and button, and imports. */
    private static void importShared(String shareId, String label, int stickers) {
        // Built directly with the share_id extra, the same extra HomeActivity puts on the intent
        // it starts.
        ImportPackActivity screen = Robolectric.buildActivity(ImportPackActivity.class, new Intent().putExtra("share_id", shareId)).setup().get();
        RecyclerView list = screen.findViewById(R.id.stickersList);
        // The list holds one row more than there are stickers; the next line checks that the last
        // row's stickerImage has a drawable.
        settle(() -> list.getChildCount() == stickers + 1);
        assertNotNull(((ImageView) list.getChildAt(stickers).findViewById(R.id.stickerImage)).getDrawable());
        Button importButton = screen.findViewById(R.id.importButton);
        // The label tells a first import ("Import pack") apart from an update of a pack already
        // stored ("Update pack").
        assertEquals(label, importButton.getText().toString());
        importButton.performClick();
        // The import finishes asynchronously, so the test waits for the screen to close itself.
        settle(screen::isFinishing);
    }

    /** Opens the pack, its export drawer and share; returns the text of the shared link. */
    private static String share(String packId) {
        DetailPackActivity detail = Robolectric.buildActivity(DetailPackActivity.class, new Intent().putExtra("stickerPackId", packId)).setup().get();
        // The share button is inside the export drawer, which must be opened first.
        detail.findViewById(R.id.arrowSubmenu).performClick();
        detail.findViewById(R.id.shareButton).performClick();
        settle(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes out as an ACTION_SEND wrapped in a chooser; the link is in its
        // EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsArtistLinkOrUploadsOwnPack() throws Exception {
        // A stored server pack with four stickers; its link uses the artist's fixed share id, and
        // nothing is uploaded.
        storedServerPack(4);
        assertEquals("Check out this sticker pack: " + server.url() + "share/luna-doodles", share("server-pack-4"));

        StickerPack own = ownPack("own", 3);
        String text = share("own");
        // own.share_id is read after sharing, so the share step must have uploaded the pack and
        // stored the id it got back.
        assertEquals("Check out my sticker pack: " + server.url() + "share/" + own.share_id, text);
        StickerPack uploaded = ApiClient.getService().getSharedPack(own.share_id).execute().body();
        assertEquals("My pack", uploaded.name);
        assertEquals(3, uploaded.stickers.size());
        assertEquals("PNG", new String(Base64.decode(uploaded.tray_image, 0), 1, 3)); // the tray goes as PNG
        // Uploaded sticker images are 512 pixels wide, checked here on the third sticker.
        assertEquals(512, BitmapUtils.decodeBase64Bitmap(uploaded.stickers.get(2).image_data).getWidth());
    }

    @Test
    public void linkOpensArtistPackOrImportScreen() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // luna-doodles is an artist share, so the link opens the stored pack rather than the
        // import screen.
        HomeActivity home = home(link("luna-doodles"));
        settle(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailPackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("server-pack-4", open.getStringExtra("stickerPackId"));
        assertNull(home.getIntent().getData()); // handled once
        // The explore list stored it without stickers, so it was fetched before opening.
        assertEquals(4, StickerRepository.findStickerPackByIdentifier(realm, "server-pack-4").stickers.size());
        DetailPackActivity detail = Robolectric.buildActivity(DetailPackActivity.class, open).setup().get();
        // The detail screen fills in asynchronously, so the test waits for the title text.
        settle(() -> visibleTexts(detail.getWindow().getDecorView()).contains("Luna Park"));

        // A friend's upload has no matching stored pack, so its link leads to the import screen.
        String shareId = friendsShareId();
        HomeActivity again = home(link(shareId));
        settle(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent importIntent = shadowOf(again).getNextStartedActivity();
        assertEquals(ImportPackActivity.class.getName(), importIntent.getComponent().getClassName());
        assertEquals(shareId, importIntent.getStringExtra("share_id"));
    }

    @Test
    public void linkAlertsWhenServerIsDownOrPackUnknown() throws Exception {
        // With no server, the link ends in the no-internet alert, and the link data is still
        // cleared from the intent.
        serverDown();
        try {
            HomeActivity home = home(link("luna-doodles"));
            settle(() -> alertText() != null);
            assertEquals(home.getString(R.string.no_internet), alertText());
            assertNull(home.getIntent().getData());
        } finally {
            serverUp();
        }
        // Closed before the next launch, so the alert read next belongs to the unknown pack.
        ShadowDialog.getLatestDialog().dismiss();

        HomeActivity home = home(link("no-such-pack"));
        settle(() -> alertText() != null);
        assertEquals(home.getString(R.string.error_loading_pack), alertText());
        // An unknown share id starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void importStoresSharedPackAsOwnThenUpdatesIt() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        String shareId = friendsShareId();
        importShared(shareId, "Import pack", 3);
        // The friend adds a sticker and shares again: the link stays, and the server holds the new stickers.
        assertEquals(shareId, friendsShareId(4, shareId));
        assertEquals(4, ApiClient.getService().getSharedPack(shareId).execute().body().stickers.size());
        importShared(shareId, "Update pack", 4);
        // Querying by share_id finds one pack, so the update replaced the first import instead of
        // adding a second pack.
        List<StickerPack> imported = realm.where(StickerPack.class).equalTo("share_id", shareId).findAll();
        assertEquals(1, imported.size());
        StickerPack pack = imported.get(0);
        assertTrue(pack.isOwn);
        assertEquals("Friend's pack", pack.name);
        assertEquals(4, pack.stickers.size());
        for (Sticker sticker : pack.stickers)
            assertEquals(512, ImageFiles.loadBitmap(ImageFiles.getCacheFile("friend-pack", sticker.imageFileName).getPath()).getWidth());
        assertNotNull(ImageFiles.loadBitmap(ImageFiles.getCacheFile("friend-pack", pack.trayImageFile).getPath()));
        // An imported pack is listed among the owned packs.
        assertTrue(StickerRepository.findOwnedStickerPacks(realm).contains(pack));
    }

    /** An HQ tray that can't be downloaded leaves the tray to the pack's own images; a write that fails is alerted. */
    @Test
    public void importRunsWithoutItsHqTrayAndAlertsAFailedWrite() throws Exception {
        StickerPack shared = ownPack("friend-phone-hq", 3).generateSharedPack();
        shared.identifier = "friend-hq-pack";
        // The HQ tray URL points at a path the server does not serve, so downloading it fails.
        shared.hq_tray_url = server.url() + "images/missing.png";
        String shareId = ApiClient.getBackendService().sharePack(shared).execute().body().share_id;
        importShared(shareId, "Import pack", 3);
        StickerPack pack = StickerRepository.findStickerPackByShareId(Realm.getDefaultInstance(), shareId);
        // A tray file still loads, made from the pack's own images.
        assertNotNull(ImageFiles.loadBitmap(ImageFiles.getCacheFile("friend-hq-pack", pack.trayImageFile).getPath()));

        // An own pack already stored under the shared pack's identifier: the new pack can't be written.
        ownPack("friend-pack", 0);
        ImportPackActivity screen = Robolectric.buildActivity(ImportPackActivity.class, new Intent().putExtra("share_id", friendsShareId())).setup().get();
        // Four rows: three stickers plus the extra row.
        settle(() -> ((RecyclerView) screen.findViewById(R.id.stickersList)).getChildCount() == 4);
        screen.findViewById(R.id.importButton).performClick();
        settle(() -> alertText() != null);
        assertEquals(screen.getString(R.string.error_occurred), alertText());
        // After the failed write the screen stays open.
        assertFalse(screen.isFinishing());
    }
}
