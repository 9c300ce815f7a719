package explore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.spacemushrooms.stickery.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.purchase.ImageFiles;
import app.ui.ExploreFragment;
import io.dorrolor.stickery.Activities.HomeActivity;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.realm.Realm;
import io.realm.RealmList;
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The list row (the direct child of a RecyclerView) that shows the text. */
    static View row(View root, String text) {
        View view = findText(root, text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** The message of the app's alert (DialogHelper.showAlert), if the latest dialog is one. */
    static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.titleDialog);
        return title == null ? null : title.getText().toString();
    }

    static Bitmap image(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        return bitmap;
    }

    /** An own pack of three stickers whose images are stored as the studio stores them. */
    static StickerPack ownPack(Realm realm, String identifier) {
        realm.beginTransaction();
        StickerPack pack = realm.createObject(StickerPack.class, identifier);
        pack.name = "My pack";
        pack.setPublisher("Me");
        pack.realmSet$isOwn(true);
        pack.realmSet$isEditable(true);
        pack.realmSet$trayImageFile("tray.png");
        ImageFiles.saveThumbnail(image(96, Color.RED), identifier, "tray.png");
        for (int i = 0; i < 3; i++) {
            Sticker sticker = realm.createObject(Sticker.class);
            sticker.order = i;
            sticker.is_tray_icon = i == 0;
            sticker.sticker_pack_id = identifier;
            sticker.emojis = new RealmList<>();
            sticker.emojis.add("😀");
            sticker.imageFileName = "s" + i + ".webp";
            ImageFiles.saveStickerWebp(image(512, Color.rgb(40 * i, 90, 200)), identifier, sticker.imageFileName);
            pack.stickers.add(sticker);
        }
        realm.commitTransaction();
        return pack;
    }
}
