package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.spacemushrooms.stickery.R;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.purchase.ImageFiles;
import data.ApiClient;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.realm.Realm;
import io.realm.RealmList;

import server.StickerServer;

/** Base of the app's tests: the sticker-server stand-in runs on this machine and the app points at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StickerServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) server = StickerServer.start(0);
        System.setProperty("stickery.server", server.url());
    }

    /** Runs the main looper until the condition holds, giving background work (network, Realm) time. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the main looper's clock on by the given time, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static StickerPack ownPack(int stickers) {
        return ownPack("own-" + UUID.randomUUID(), stickers);
    }

    /**
     * An own, editable pack with the given number of stickers, stored as the studio stores them: a
     * 512 px WEBP per sticker (a disc in its own colour), the first one also the tray icon (PNG).
     */
    public static StickerPack ownPack(String identifier, int stickers) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        StickerPack pack = realm.createObject(StickerPack.class, identifier);
        pack.name = "My pack";
        pack.setPublisher("Me");
        pack.isOwn = pack.isEditable = true;
        pack.stickers = new RealmList<>();
        for (int i = 0; i < stickers; i++) {
            Bitmap image = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[]{i * 70f, 0.8f, 0.9f}));
            new Canvas(image).drawCircle(256, 256, 200, paint);
            ImageFiles.saveStickerWebp(image, pack.identifier, "sticker" + i);
            Sticker sticker = realm.createObject(Sticker.class);
            sticker.imageFileName = "sticker" + i + ".webp";
            sticker.emojis = new RealmList<>();
            sticker.emojis.add("\ud83d\ude01");
            sticker.sticker_pack_id = pack.identifier;
            if (i == 0) {
                sticker.is_tray_icon = true;
                ImageFiles.saveThumbnail(image, pack.identifier, pack.trayImageFile = "sticker0-tray.png");
                ImageFiles.saveStickerWebp(image, pack.identifier, pack.hqTrayImageFile = "sticker0-hq-tray.png");
            }
            pack.stickers.add(sticker);
        }
        pack.updateDataVersion();
        realm.commitTransaction();
        return pack;
    }

    /** The server's pack with this id, fetched from the server stand-in and stored as the explore list stores it. */
    public static StickerPack storedServerPack(int id) throws IOException {
        StickerPack served = ApiClient.getService().getStickerPack(id).execute().body();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        StickerPack pack = realm.createObject(StickerPack.class, served.identifier);
        pack.updateFromObject(realm, served);
        realm.commitTransaction();
        return pack;
    }

    /** A red picture of the given size, as a PNG file in the cache; returns its path. */
    public static String redPictureFile(String name, int width, int height) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap red = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file.getPath();
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The first text view under the view (itself included) showing exactly the text, else null. */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the text view showing the text, as the user taps an option row. */
    public static void click(View root, String text) {
        TextView found = findText(root, text);
        if (found == null) throw new AssertionError("no \"" + text + "\" in " + visibleTexts(root));
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window of the latest dialog. */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The message of the app's alert (DialogHelper.showAlert), if the latest dialog is one. */
    public static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.titleDialog);
        return title == null ? null : title.getText().toString();
    }

    /** The pack count or sticker count a floating bar shows. */
    public static String countLabel(View floatingBar) {
        return ((TextView) floatingBar.findViewById(R.id.floatingBarLabelLeft)).getText().toString();
    }

    public static Bitmap screenshot(View root) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
