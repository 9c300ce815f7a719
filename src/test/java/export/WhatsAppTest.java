/*
 * Checks the WhatsApp export from the pack screen, with AddStickerPackActivity playing WhatsApp's
 * part and WhitelistProvider registered for what it reports. The first test follows a server pack
 * whose files are not yet local. The button downloads them and sends the add intent; once the
 * result comes back, the pack is marked as added and a second press only shows a message. The
 * second test checks that a two-sticker pack is refused before any intent is sent.
 */
package export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.purchase.ImageFiles;
import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import testing.AppTest;
import whatsapp.AddStickerPackActivity;
import whatsapp.WhitelistProvider;

public class WhatsAppTest extends AppTest {

    /** Job 14: an artist pack's images are downloaded, WhatsApp reads the pack through the provider, and back on the pack screen it shows as added. */
    @Test
    public void artistPackIsDownloadedAndAddedToWhatsApp() throws Exception {
        // Registers the provider under its authority so that queries made against it in this test
        // reach it.
        Robolectric.setupContentProvider(WhitelistProvider.class, WhitelistProvider.AUTHORITY);
        StickerPack pack = storedServerPack(4);
        // A null tray file name shows that nothing has been downloaded yet.
        assertNull(pack.trayImageFile);

        ActivityController<DetailPackActivity> screen = Robolectric.buildActivity(DetailPackActivity.class,
                new Intent().putExtra("stickerPackId", pack.identifier)).setup();
        DetailPackActivity detail = screen.get();
        detail.findViewById(R.id.arrowSubmenu).performClick();
        detail.findViewById(R.id.whatsappButton).performClick();
        // The add intent comes only after the downloads, so waiting for it also lets the files
        // arrive, as the next checks confirm.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        // By now trayImageFile has a name, and both the tray image and every sticker file are in
        // the pack's cache folder.
        assertTrue(ImageFiles.getCacheFile(pack.identifier, pack.trayImageFile).exists());
        for (Sticker sticker : pack.stickers) assertTrue(ImageFiles.getCacheFile(pack.identifier, sticker.imageFileName).exists());

        Intent add = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddStickerPackActivity.ACTION, add.getAction());
        // The pack screen is paused and stopped, as when another app comes to the front, so the
        // restart below runs its return path.
        screen.pause().stop();
        // The intent is copied, so the started activity gets its own instance rather than the
        // recorded one.
        AddStickerPackActivity whatsApp = Robolectric.buildActivity(AddStickerPackActivity.class, new Intent(add)).setup().get();
        // The activity finishes with RESULT_OK and no result intent, which is exactly what is
        // handed back to the screen below.
        assertNull(shadowOf(whatsApp).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(whatsApp).getResultCode());
        // The result is delivered before the screen restarts, the order Android uses when an
        // activity returns.
        shadowOf(detail).receiveResult(add, Activity.RESULT_OK, null);
        screen.restart().resume();
        // The pack is marked added only after the screen is back in front, so the test polls for
        // the flag.
        waitFor(() -> pack.addedToWhatsApp);

        // A second press on a pack already added shows a message and starts nothing.
        detail.findViewById(R.id.whatsappButton).performClick();
        assertTrue(visibleTexts(dialog()).contains(detail.getString(R.string.sticker_pack_added)));
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /** WhatsApp takes no pack of fewer than 3 stickers, so the button alerts instead of sending it. */
    @Test
    public void packOfTwoStickersAlerts() {
        // Two stickers is one below WhatsApp's minimum of three.
        StickerPack pack = ownPack(2);
        DetailPackActivity detail = Robolectric.buildActivity(DetailPackActivity.class,
                new Intent().putExtra("stickerPackId", pack.identifier)).setup().get();
        // The drawer is not opened first here; the click still reaches the button's count check.
        detail.findViewById(R.id.whatsappButton).performClick();
        assertTrue(visibleTexts(dialog()).contains(detail.getString(R.string.you_need_at_least_stickers_to_whatsapp)));
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
