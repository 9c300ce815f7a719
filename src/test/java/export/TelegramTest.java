/*
 * Drives the Telegram export from the pack screen under Robolectric and checks what the bot server
 * then reports for the pack's sticker set. The first test exports a three-sticker own pack twice
 * and compares the set's sticker file ids between the two runs. The second test gives the pack a
 * set name the server does not know and checks that the pack drops it. Both tests use
 * assertOpensSet, which waits for the screen to launch a view intent and checks that it points at
 * the addstickers page for the pack's unique_id. stickerSet and fileIds read the set back through
 * the app's own Telegram service.
 */
package export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.spacemushrooms.stickery.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import app.purchase.ImageFiles;
import data.ApiClient;
import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Models.StickerPack;
import io.realm.Realm;
import testing.AppTest;

public class TelegramTest extends AppTest {

    /** Job 15: a pack without a set gets one from a server bot with all its stickers; the next export empties and refills it; each time the set's link opens. */
    @Test
    public void packGetsNewSetThenRefilledOne() throws Exception {
        // Three stickers is the count the set must hold after each export.
        StickerPack pack = ownPack(3);
        // A detailed picture as the second sticker: its PNG is larger than Telegram's 512 kB.
        Bitmap detailed = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the noise, and so the PNG size, the same on every run. Random colours
        // per pixel leave PNG little to compress: 512 × 512 pixels × 3 bytes is 786,432 bytes
        // before compression.
        Random random = new Random(1);
        // OR-ing 0xff000000 keeps every pixel opaque, while nextInt(0xffffff) picks the RGB part
        // from 0 to 0xfffffe.
        for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++) detailed.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
        // Overwrites the second sticker's file with the noisy picture, so the export has an
        // oversize image among its three.
        ImageFiles.saveStickerWebp(detailed, pack.identifier, "sticker1");
        DetailPackActivity detail = Robolectric.buildActivity(DetailPackActivity.class,
                new Intent().putExtra("stickerPackId", pack.identifier)).setup().get();
        // The drawer is opened first, as a user would, before the Telegram button is pressed.
        detail.findViewById(R.id.arrowSubmenu).performClick();
        detail.findViewById(R.id.telegramButton).performClick();
        assertOpensSet(detail, pack);
        // The set name made by the bot ends in _by_ followed by the pack's bot name.
        assertTrue(pack.unique_id.endsWith("_by_" + pack.telegramBotName));
        JSONObject set = stickerSet(pack);
        assertEquals(pack.name, set.getString("title"));
        List<String> first = fileIds(set);
        assertEquals(3, first.size());

        // A second export on the same screen targets the set the pack already has.
        detail.findViewById(R.id.telegramButton).performClick();
        assertOpensSet(detail, pack);
        List<String> second = fileIds(stickerSet(pack));
        assertEquals(3, second.size());
        // Fresh uploads get fresh file ids, so no id shared between the lists shows the old
        // stickers were replaced rather than kept.
        assertTrue(Collections.disjoint(first, second));
    }

    /** Telegram answers a set that is gone with HTTP 400 and ok false: the pack forgets the set, so the next export makes a new one. */
    @Test
    public void setGoneFromTelegramIsForgotten() {
        StickerPack pack = ownPack(3);
        Realm realm = Realm.getDefaultInstance();
        // Realm objects can only be changed inside a write transaction.
        realm.beginTransaction();
        // A set name the server does not hold, with the bot URL pointed at the test server, so the
        // export gets the gone-set answer.
        pack.unique_id = "gone_by_PackExportBot";
        pack.telegramBotURL = server.url() + "telegram/bot1001:standin-a";
        realm.commitTransaction();
        DetailPackActivity detail = Robolectric.buildActivity(DetailPackActivity.class,
                new Intent().putExtra("stickerPackId", pack.identifier)).setup().get();
        detail.findViewById(R.id.telegramButton).performClick();
        // The pack's unique_id turns null once the failure is handled, and that is what lets the
        // next export start a new set.
        waitFor(() -> pack.unique_id == null);
        assertTrue(visibleTexts(dialog()).contains(detail.getString(R.string.pack_couldnt_exported_telegram)));
        // No view intent is recorded: the set page is not opened for a failed export.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    private static void assertOpensSet(Activity activity, StickerPack pack) {
        // The launch does not follow the click at once, so the test polls with peek, which leaves
        // the intent recorded.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so the second export's check in the same
        // test sees only its own launch.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://telegram.me/addstickers/" + pack.unique_id, view.getDataString());
    }

    private static JSONObject stickerSet(StickerPack pack) throws Exception {
        // Calls the bot's getStickerSet method through the same service the app uses, passing the
        // set name, and reads the body as raw text.
        String body = ApiClient.getTelegramService().getStickerSet(pack.telegramBotURL + "/getStickerSet", pack.unique_id).execute().body().string();
        // The answer wraps the set in its result field, which holds the title and the stickers
        // array.
        return new JSONObject(body).getJSONObject("result");
    }

    private static List<String> fileIds(JSONObject set) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray stickers = set.getJSONArray("stickers");
        // Collects each sticker's file_id in order; an empty stickers array gives an empty list.
        for (int i = 0; i < stickers.length(); i++) ids.add(stickers.getJSONObject(i).getString("file_id"));
        return ids;
    }
}
