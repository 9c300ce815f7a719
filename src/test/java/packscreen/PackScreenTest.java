/*
 * Exercises the pack screen under Robolectric: the sticker grid and header for own and artist
 * packs, the bottom export drawer, adding pictures from the camera or gallery, per-sticker actions
 * and saving to the gallery. Other apps are played by activities built from the intents the screen
 * records: CameraActivity, GalleryActivity, AddStickerPackActivity and DexterActivity. Their
 * results are fed back through receiveResult, and the media store and WhatsApp providers are
 * registered per test. Helpers check colours by the centre pixel, the drawer by the bottom menu's
 * margin and the gallery by a media store query.
 */
package packscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.DexterActivity;
import com.spacemushrooms.stickery.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.purchase.ImageFiles;
import app.purchase.ViewUtils;
import device.CameraActivity;
import device.GalleryActivity;
import device.MediaStoreProvider;
import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.StudioMainActivity;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.WhatsApp.StickerContentProvider;
import testing.AppTest;
import whatsapp.AddStickerPackActivity;
import whatsapp.WhitelistProvider;

public class PackScreenTest extends AppTest {
    /**
     * The test application, used for its package manager, permissions and content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps its roots in a static cache, which would outlive this test's storage folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The field is private and static, so it is reached by reflection and read with a null
        // target. Clearing it makes the first use in each test rebuild the roots from the current
        // storage folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Job 6: an own pack's header, its stickers from their files, the count, and the export drawer by tap and by drag. */
    @Test
    public void ownPackShowsItsStickersAndTheDrawerOpensByTapAndDrag() {
        StickerPack pack = ownPack(3);
        // open idles the main looper, so the screen's posted setup work has run before any check.
        DetailPackActivity detail = open(pack);
        RecyclerView grid = detail.findViewById(R.id.stickersList);
        // Positions 1 to 3 hold the stickers after the header at 0; their images arrive after
        // decoding, so the test polls.
        waitFor(() -> loaded(grid, 1) != null && loaded(grid, 2) != null && loaded(grid, 3) != null);
        // Sticker i is expected at hue i × 70 degrees, that is 0, 70 and 140, with saturation 0.8
        // and value 0.9.
        for (int i = 0; i < 3; i++) assertColor(Color.HSVToColor(new float[]{i * 70f, 0.8f, 0.9f}), loaded(grid, i + 1));
        List<String> header = visibleTexts(grid.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("My pack", header.get(0));
        // startsWith allows further text after the author.
        assertTrue(header.get(1).startsWith("by Me"));
        assertEquals("3 stickers", countLabel(detail.findViewById(R.id.floatingBar)));

        View toggle = detail.findViewById(R.id.toggleSubMenuLayout);
        // A tap, down and up at the same height, opens the drawer, and a second tap shuts it.
        drag(toggle, 400, 400);
        assertDrawer(detail, true);
        drag(toggle, 400, 400);
        assertDrawer(detail, false);
        // A 100-pixel drag up (400 to 300) opens it and a 100-pixel drag down shuts it, so the
        // drag's direction decides.
        drag(toggle, 400, 300);
        assertDrawer(detail, true);
        drag(toggle, 300, 400);
        assertDrawer(detail, false);
    }

    /** Job 6, artist branch: the header shows the artist from the server, with one icon per social link that opens it. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void artistPackShowsTheArtistAndOpensItsLinks() throws Exception {
        // Four server stickers; the artist image and sticker file names fill in once the downloads
        // finish.
        StickerPack pack = storedServerPack(4);
        DetailPackActivity detail = open(pack);
        RecyclerView grid = detail.findViewById(R.id.stickersList);
        // Polls until the artist image and every sticker have a file name.
        waitFor(() -> pack.artist.image_file_name != null && pack.stickers.stream().allMatch(s -> s.imageFileName != null));

        View header = grid.findViewHolderForAdapterPosition(0).itemView;
        // Header texts in order: pack name, artist name, role and bio.
        assertEquals(Arrays.asList("Doodles", "Luna Park", "Illustrator", "Hand-drawn doodles for every mood."), visibleTexts(header));
        assertTrue(((ImageView) header.findViewById(R.id.profileImage)).getDrawable() instanceof BitmapDrawable);
        ViewGroup social = header.findViewById(R.id.socialFlex);
        List<String> opened = new ArrayList<>();
        // Each social icon is clicked in layout order; getNextStartedActivity consumes each
        // intent, so each entry belongs to one click.
        for (int i = 0; i < social.getChildCount(); i++) {
            social.getChildAt(i).findViewById(R.id.social_item).performClick();
            opened.add(shadowOf(detail).getNextStartedActivity().getDataString());
        }
        assertEquals(Arrays.asList("https://luna.example/", "https://www.behance.net/lunadoodles",
                "https://instagram.com/luna.doodles", "https://twitter.com/lunadoodles"), opened);
        assertEquals("4 stickers", countLabel(detail.findViewById(R.id.floatingBar)));
        // An artist pack offers neither the add button nor pack options.
        assertEquals(View.GONE, detail.findViewById(R.id.floatingBarButtonRight).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.options_button).getVisibility());
    }

    /** With no stickers there is nothing to export: the drawer stays shut whatever the user does. */
    @Test
    public void emptyPackKeepsTheDrawerShut() {
        DetailPackActivity detail = open(ownPack(0));
        View toggle = detail.findViewById(R.id.toggleSubMenuLayout);
        // A tap and a 300-pixel drag up both leave it shut, and so does the arrow below.
        drag(toggle, 400, 400);
        drag(toggle, 400, 100);
        detail.findViewById(R.id.arrowSubmenu).performClick();
        assertDrawer(detail, false);
        assertEquals("0 stickers", countLabel(detail.findViewById(R.id.floatingBar)));
        assertTrue(detail.findViewById(R.id.noStickerPacksLabel).isShown());
        // The drawer's message says why nothing can be exported.
        assertEquals(detail.getString(R.string.add_at_least_one_sticker_to_export), ((TextView) detail.findViewById(R.id.exportMessage)).getText().toString());
    }

    /** Job 7: add, take a picture (permissions asked), the camera writes the photo and the studio opens with it; then the same from the gallery. */
    @Test
    public void pictureFromCameraOrGalleryOpensTheStudio() throws Exception {
        // Registers the media store provider so that inserts and queries on MediaStore URIs reach
        // it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        ComponentName camera = new ComponentName(app, CameraActivity.class);
        // The camera activity is registered with an IMAGE_CAPTURE filter in the default category,
        // which implicit intents need, so the screen's capture intent resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        StickerPack pack = ownPack(1);
        DetailPackActivity detail = open(pack);

        detail.findViewById(R.id.floatingBarButtonRight).performClick();
        click(dialog(), detail.getString(R.string.take_a_picture));
        // Granting the permission request lets the capture intent follow.
        answerPermissions(detail, true);
        Intent shoot = shadowOf(detail).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // The scene is what the test camera writes as the photo: 300 by 200 pixels, blue.
        CameraActivity.scene = picture(300, 200, Color.BLUE);
        Activity cameraApp = Robolectric.buildActivity(CameraActivity.class, new Intent(shoot)).setup().get();
        shadowOf(detail).receiveResult(shoot, shadowOf(cameraApp).getResultCode(), shadowOf(cameraApp).getResultIntent());
        // No image_path is compared for the camera, only the size and colour the studio shows.
        assertStudioOpens(detail, pack, null, 300, 200, Color.BLUE);

        // A real JPEG in the DCIM folder gives the gallery path a file to read.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Quality 90 JPEG shifts colours slightly, which assertColor's tolerance allows.
            picture(200, 400, Color.YELLOW).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        // The row carries the file path in DATA, so the media store can name the picked item.
        row.put(MediaStore.MediaColumns.DATA, photo.getPath());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        detail.findViewById(R.id.floatingBarButtonRight).performClick();
        click(dialog(), detail.getString(R.string.select_from_gallery));
        Intent pick = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(pick)).setup().get();
        shadowOf(detail).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        // The studio gets the file path and shows the 200 by 400 yellow picture.
        assertStudioOpens(detail, pack, photo.getPath(), 200, 400, Color.YELLOW);
    }

    /** A pack of 30 stickers takes no more, and a pick the media store can't name shows the image error. */
    @Test
    public void fullPackAndUnreadablePickAreRefused() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        // At 30 stickers the add button shows the too-many message instead of the menu.
        DetailPackActivity full = open(ownPack(30));
        full.findViewById(R.id.floatingBarButtonRight).performClick();
        assertTrue(visibleTexts(dialog()).contains(full.getString(R.string.too_much_stickers)));

        // Both permissions are granted up front, so the gallery pick starts without a permission
        // screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // 29 stickers still leave room for one more.
        DetailPackActivity detail = open(ownPack(29));
        detail.findViewById(R.id.floatingBarButtonRight).performClick();
        click(dialog(), detail.getString(R.string.select_from_gallery));
        Intent pick = shadowOf(detail).getNextStartedActivity();
        // Id 99 has no row inserted in this test, so the media store can't name it: an error toast
        // shows and the studio does not open.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99)));
        assertEquals(detail.getString(R.string.error_image), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
        // The full pack started nothing either.
        assertNull(shadowOf(full).getNextStartedActivity());
    }

    /** Job 13: a sticker's dialog shares it as a PNG, makes it the tray icon, and deletes it, handing the tray on. */
    @Test
    public void stickerIsSharedMadeTrayIconAndDeleted() throws Exception {
        StickerPack pack = ownPack(3);
        // Kept as references, to be compared after the deletion shifts the list.
        Sticker first = pack.stickers.get(0), second = pack.stickers.get(1);
        DetailPackActivity detail = open(pack);
        RecyclerView grid = detail.findViewById(R.id.stickersList);
        // Position 2 is the second sticker, after the header at 0.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        View stickerDialog = dialog();
        // The tray mark is hidden because this sticker is not the tray icon yet.
        assertEquals(View.INVISIBLE, stickerDialog.findViewById(R.id.tray_icon).getVisibility());

        stickerDialog.findViewById(R.id.optionsButton).performClick();
        click(dialog(), detail.getString(R.string.share_sticker));
        // The share goes through a chooser, and the actual send intent is its EXTRA_INTENT.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's FileProvider, which is why its roots are
        // cleared before each test.
        assertEquals("com.spacemushrooms.stickery.provider", shared.getAuthority());
        Bitmap png = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(shared));
        // The shared PNG is 512 wide and carries the second sticker's hue of 70 degrees.
        assertEquals(512, png.getWidth());
        assertColor(Color.HSVToColor(new float[]{70f, 0.8f, 0.9f}), png);

        stickerDialog.findViewById(R.id.optionsButton).performClick();
        click(dialog(), detail.getString(R.string.make_main_icon));
        assertEquals(View.VISIBLE, stickerDialog.findViewById(R.id.tray_icon).getVisibility());
        assertTrue(second.is_tray_icon);
        assertFalse(first.is_tray_icon);
        // The first sticker's old tray PNG is removed.
        assertFalse(ImageFiles.getCacheFile(pack.identifier, "sticker0-tray.png").exists());
        // The tray files are now named after the new tray sticker.
        assertTrayFiles(pack, "sticker1");

        stickerDialog.findViewById(R.id.optionsButton).performClick();
        click(dialog(), detail.getString(R.string.delete));
        click(dialog(), detail.getString(R.string.yes).toUpperCase());
        // Only the first sticker is compared by identity; the second entry is whatever now sits at
        // index 1, so this checks that two stickers remain with the first in front.
        assertEquals(Arrays.asList(first, pack.stickers.get(1)), pack.stickers);
        assertFalse(ImageFiles.getCacheFile(pack.identifier, "sticker1.webp").exists());
        assertFalse(ImageFiles.getCacheFile(pack.identifier, "sticker1-tray.png").exists());
        // With the tray sticker deleted, the tray passes back to the first sticker and its tray
        // files are made anew.
        assertTrue(first.is_tray_icon);
        assertTrayFiles(pack, "sticker0");
        assertEquals("2 stickers", countLabel(detail.findViewById(R.id.floatingBar)));
        // The sticker dialog closes after the deletion.
        assertFalse(stickerDialog.isShown());
    }

    /** Once WhatsApp has the pack, a sticker can't be deleted when that would leave fewer than 3. */
    @Test
    public void packInWhatsAppKeepsThreeStickers() {
        Robolectric.setupContentProvider(WhitelistProvider.class, WhitelistProvider.AUTHORITY);
        StickerPack pack = ownPack(3);
        // The pack goes through the add activity before the screen opens, so the screen later
        // finds it added.
        Robolectric.buildActivity(AddStickerPackActivity.class, new Intent(AddStickerPackActivity.ACTION)
                .putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY).putExtra("sticker_pack_id", pack.identifier)).setup();
        DetailPackActivity detail = open(pack);
        waitFor(() -> pack.addedToWhatsApp);
        ((RecyclerView) detail.findViewById(R.id.stickersList)).findViewHolderForAdapterPosition(1).itemView.performClick();
        dialog().findViewById(R.id.optionsButton).performClick();
        click(dialog(), detail.getString(R.string.delete));
        // Three minus one would leave two, below the minimum, so a message shows and nothing is
        // removed.
        assertTrue(visibleTexts(dialog()).contains(detail.getString(R.string.cant_delete_sticker)));
        assertEquals(3, pack.stickers.size());
        // The first sticker's file is still on disk.
        assertTrue(ImageFiles.getCacheFile(pack.identifier, "sticker0.webp").exists());
    }

    /** Job 17: a permanent denial offers the settings screen; once allowed there, save adds every sticker file to the gallery. */
    @Test
    public void stickersAreSavedToTheGallery() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        StickerPack pack = ownPack(3);
        DetailPackActivity detail = open(pack);
        // Opens the drawer and gives its animation 500 ms before save is pressed.
        detail.findViewById(R.id.arrowSubmenu).performClick();
        idleFor(500);

        detail.findViewById(R.id.saveGalleryButton).performClick();
        // The denial leads to the need-permissions dialog rather than a save.
        answerPermissions(detail, false);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.need_permissions), shadowOf(denied).getTitle().toString());
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that the button's follow-up runs before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(detail).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Nothing was saved while the permission was missing.
        assertEquals(0, galleryFiles().size());

        // Granting directly stands for the user allowing it in settings, so the next press needs
        // no request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.saveGalleryButton).performClick();
        Set<String> expected = new HashSet<>();
        for (Sticker sticker : pack.stickers) expected.add(ImageFiles.getCacheFile(pack.identifier, sticker.imageFileName).getPath());
        // The media store rows hold each sticker file's own path, so the two sets must match
        // exactly.
        assertEquals(expected, galleryFiles());
    }

    private DetailPackActivity open(StickerPack pack) {
        DetailPackActivity detail = Robolectric.buildActivity(DetailPackActivity.class,
                new Intent().putExtra("stickerPackId", pack.identifier)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /** Answers Dexter's permission screen the way the system dialog would, then lets the app go on. */
    private void answerPermissions(Activity from, boolean grant) {
        // Dexter asks through its own activity, and the screen's recorded intent is that request.
        Intent request = shadowOf(from).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        // Dexter in turn starts the system permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dexter).getNextStartedActivity().getAction());
        // Permissions are granted before the callback, so checks made inside it see the new state.
        if (grant) shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        // One result per requested permission, all granted or all denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStudioOpens(DetailPackActivity detail, StickerPack pack, String path, int width, int height, int color) {
        Intent studio = shadowOf(detail).getNextStartedActivity();
        assertEquals(StudioMainActivity.class.getName(), studio.getComponent().getClassName());
        assertEquals(pack.identifier, studio.getStringExtra("stickerPackId"));
        // Camera results carry no path to compare, so path is null there.
        if (path != null) assertEquals(path, studio.getStringExtra("image_path"));
        StudioMainActivity main = Robolectric.buildActivity(StudioMainActivity.class, studio).setup().get();
        // Reads the bitmap the studio shows in its main image view.
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(width, shown.getWidth());
        assertEquals(height, shown.getHeight());
        assertColor(color, shown);
    }

    private static Bitmap picture(int width, int height, int color) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    /** The centre pixel matches the colour, give or take lossy compression. */
    private static void assertColor(int expected, Bitmap bitmap) {
        // The centre pixel, e.g. (150, 100) for a 300 × 200 picture.
        int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Red, green and blue may each be off by up to 11, and alpha is not compared; the message
        // prints both colours as eight hex digits.
        assertTrue(String.format("%08x != %08x", actual, expected), Math.abs(Color.red(actual) - Color.red(expected)) < 12
                && Math.abs(Color.green(actual) - Color.green(expected)) < 12 && Math.abs(Color.blue(actual) - Color.blue(expected)) < 12);
    }

    private static void assertTrayFiles(StickerPack pack, String sticker) {
        // Tray names derive from the sticker's name: sticker1 gives sticker1-tray.png and
        // sticker1-hq-tray.webp.
        assertEquals(sticker + "-tray.png", pack.trayImageFile);
        assertEquals(sticker + "-hq-tray.webp", pack.hqTrayImageFile);
        // The tray PNG is 96 pixels wide and the high-quality tray 512.
        assertEquals(96, BitmapFactory.decodeFile(ImageFiles.getCacheFile(pack.identifier, pack.trayImageFile).getPath()).getWidth());
        assertEquals(512, BitmapFactory.decodeFile(ImageFiles.getCacheFile(pack.identifier, pack.hqTrayImageFile).getPath()).getWidth());
    }

    /** The image the grid shows at the position once it is loaded from its file, else null. */
    private static Bitmap loaded(RecyclerView grid, int position) {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        // A holder is null when its position is not laid out, which gives null here.
        Drawable image = holder == null ? null : ((ImageView) holder.itemView.findViewById(R.id.stickerImage)).getDrawable();
        // Only a BitmapDrawable counts as loaded; a drawable of another type gives null.
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
    }

    private static void touch(View view, int action, float y) {
        // Down time and event time are 0, x is fixed at 100 and meta state is 0; only the action
        // and y vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    /** A touch from one height to another; at the same height it is a tap, with no move between. */
    private static void drag(View view, float fromY, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromY);
        // A move is sent only when the height changes.
        if (toY != fromY) touch(view, MotionEvent.ACTION_MOVE, toY);
        touch(view, MotionEvent.ACTION_UP, toY);
    }

    private static void assertDrawer(DetailPackActivity detail, boolean open) {
        idleFor(500);
        // The drawer is the bottom menu: its bottom margin is 0 when open and minus 239 dp, in
        // pixels, when shut.
        int margin = ((RelativeLayout.LayoutParams) detail.findViewById(R.id.bottomMenu).getLayoutParams()).bottomMargin;
        assertEquals(open ? 0 : -ViewUtils.dpToPx(239), margin);
        // The dimming overlay shows exactly when the drawer is open.
        assertEquals(open, detail.findViewById(R.id.overlayView).isShown());
    }

    private Set<String> galleryFiles() {
        Set<String> files = new HashSet<>();
        // Reads the DATA column of every image row in the media store; closing the cursor is left
        // to try-with-resources.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (rows.moveToNext()) files.add(rows.getString(0));
        }
        return files;
    }
}
