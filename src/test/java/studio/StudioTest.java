/*
 * Checks the studio's first screen and the shape cut under Robolectric. Each test makes an own
 * pack and a red PNG in the cache, opens a screen with that path and pack id through open, and
 * presses a button. It then uses opened to confirm which activity was started for the same pack.
 * sticker decodes the PNG bytes customize receives, and choose and item find list rows by
 * scrolling them into view and reading their names. The trim test calls
 * StudioShapesActivity.trimTransparent directly.
 */
package studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dorrolor.stickery.Activities.EditorDrawPathActivity;
import io.dorrolor.stickery.Activities.SmartCutActivity;
import io.dorrolor.stickery.Activities.StudioCustomizeActivity;
import io.dorrolor.stickery.Activities.StudioMainActivity;
import io.dorrolor.stickery.Activities.StudioShapesActivity;
import store.StoreBase;

/** Jobs 8 and 10: the studio's choice of cut, and the shape cut. */
public class StudioTest extends StoreBase {
    /**
     * This exact text is expected both in the dialog after skip and in the toast when the file
     * does not exist.
     */
    private static final String IMAGE_ERROR = "The image could not be read.";

    @Test
    public void eachCutOpensItsEditorWithThePicture() {
        String pack = ownPack(0).identifier;
        // At 400x200 the picture is fitted into 512 by a scale of 1.28, giving 512x256 centred
        // from y 128 to 384. So y 100 is clear and the centre is red.
        String path = redPictureFile("wide.png", 400, 200);
        StudioMainActivity studio = open(StudioMainActivity.class, path, pack);

        // Skip: the picture fitted into a 512 px square goes straight to customize.
        studio.findViewById(R.id.skip).performClick();
        Bitmap square = sticker(opened(studio, StudioCustomizeActivity.class, pack));
        assertEquals(512, square.getWidth());
        assertEquals(512, square.getHeight());
        assertEquals(0, square.getPixel(256, 100));
        assertEquals(Color.RED, square.getPixel(256, 256));

        studio.findViewById(R.id.trim_option_trace).performClick();
        // Trace and shape both receive the original path unchanged.
        assertEquals(path, opened(studio, EditorDrawPathActivity.class, pack).getStringExtra("image_path"));
        studio.findViewById(R.id.trim_option_shape).performClick();
        assertEquals(path, opened(studio, StudioShapesActivity.class, pack).getStringExtra("image_path"));

        // Smart cut hands on a copy of the picture it read.
        studio.findViewById(R.id.trim_option_smartCut).performClick();
        // Smart cut starts its screen only after the click's work has run on the looper, so the
        // test waits for the start intent.
        waitFor(() -> shadowOf(studio).peekNextStartedActivity() != null);
        // The path handed to smart cut must decode to a 400 px wide red picture, the same content
        // as the original.
        Bitmap copy = BitmapFactory.decodeFile(opened(studio, SmartCutActivity.class, pack).getStringExtra("image_path"));
        assertEquals(400, copy.getWidth());
        assertEquals(Color.RED, copy.getPixel(200, 100));
    }

    /** The shape cut trims its clear margins: content in one row keeps that row, a wholly clear result is kept whole. */
    @Test
    public void trimKeepsOneRowOfContentOrTheWholeClearPicture() {
        Bitmap row = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        row.setPixel(5, 12, Color.RED);
        row.setPixel(20, 12, Color.RED);
        Bitmap trimmed = StudioShapesActivity.trimTransparent(row);
        // Red pixels at x 5 and x 20 in row 12 give a width of 20 - 5 + 1 = 16 and a height of 1.
        assertEquals(Arrays.asList(16, 1), Arrays.asList(trimmed.getWidth(), trimmed.getHeight()));
        // An all-clear bitmap has no content to trim to, so its full 40x30 size is kept.
        Bitmap clear = StudioShapesActivity.trimTransparent(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertEquals(Arrays.asList(40, 30), Arrays.asList(clear.getWidth(), clear.getHeight()));
    }

    @Test
    public void unreadablePictureShowsImageError() throws IOException {
        String pack = ownPack(0).identifier;
        File notImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "not-an-image.png");
        // Text bytes under a .png name cannot be decoded as a picture.
        try (FileOutputStream out = new FileOutputStream(notImage)) { out.write("no picture".getBytes()); }
        StudioMainActivity studio = open(StudioMainActivity.class, notImage.getPath(), pack);
        studio.findViewById(R.id.skip).performClick();
        assertTrue(visibleTexts(dialog()).contains(IMAGE_ERROR));
        // After the error the studio starts no other screen.
        assertNull(shadowOf(studio).getNextStartedActivity());

        // With a path that does not exist, the studio toasts the error as soon as it opens and
        // finishes itself.
        StudioMainActivity missing = open(StudioMainActivity.class, notImage.getPath() + ".gone", pack);
        assertEquals(IMAGE_ERROR, ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void shapeCutMasksThePictureWithTheChosenShape() {
        String pack = ownPack(0).identifier;
        StudioShapesActivity shapes = open(StudioShapesActivity.class, redPictureFile("square.png", 400, 400), pack);
        // Advances the clock so the shape list has bound its items before they are read.
        idleFor(100);
        RecyclerView list = shapes.findViewById(R.id.itemsRecyclerView);
        List<String> names = new ArrayList<>(), pro = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            String name = ((TextView) item(list, i).findViewById(R.id.item_name)).getText().toString();
            names.add(name);
            // A shape counts as pro when its item shows the premium icon.
            if (item(list, i).findViewById(R.id.premium_icon).getVisibility() == View.VISIBLE) pro.add(name);
        }
        assertEquals(Arrays.asList("Circle", "Heart", "Square", "Star", "Hexagon"), names);
        assertEquals(Arrays.asList("Star", "Hexagon"), pro);

        // The preview darkens what the shape leaves out: a point just outside the circle, inside the square.
        ImageView preview = shapes.findViewById(R.id.shape_image);
        // The point sits 3w/10 left of and 3w/10 above the preview centre, about 0.42w away
        // diagonally. That is beyond the circle but within the rounded square.
        int x = preview.getWidth() / 5, y = preview.getHeight() / 2 - preview.getWidth() * 3 / 10;
        // With the circle the point is covered (alpha 255); after Square is chosen it is clear
        // (alpha 0).
        assertEquals(255, Color.alpha(((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(x, y)));
        choose(list, "Square");
        assertEquals(0, Color.alpha(((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(x, y)));

        // Next: the picture cut to the rounded square, fitted to 512 px.
        Intent customize = next(shapes, pack);
        // The default of true means the extra must be present and false for the free Square.
        assertFalse(customize.getBooleanExtra("proShapeUsed", true));
        Bitmap cut = sticker(customize);
        // Points 50 px in from the corners are red while the very corner (1, 1) is clear, which
        // matches rounded corners.
        for (int[] p : new int[][]{{256, 256}, {50, 50}, {462, 462}}) assertEquals(Color.RED, cut.getPixel(p[0], p[1]));
        assertEquals(0, Color.alpha(cut.getPixel(1, 1)));

        // A pro shape chosen by a free user is passed on to customize.
        choose(list, "Star");
        // Star, shown with the premium icon, sets the extra to true.
        assertTrue(next(shapes, pack).getBooleanExtra("proShapeUsed", false));
    }

    /** Taps the item of a studio list with the given name. */
    static void choose(RecyclerView list, String name) {
        // Idles first so list updates caused by earlier clicks are bound before the search.
        idleFor(100);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (((TextView) item(list, i).findViewById(R.id.item_name)).getText().toString().equals(name)) {
                // The click goes to the item container, not to the name text.
                item(list, i).findViewById(R.id.item_container).performClick();
                idleFor(100);
                return;
            }
        // Fails the test when no item carries that name.
        throw new AssertionError(name + " not listed");
    }

    /** The view of the list's item at the position, scrolled into sight. */
    private static View item(RecyclerView list, int position) {
        // Scrolling and idling lay out the holder, since findViewHolderForAdapterPosition returns
        // null for a position that is not laid out.
        list.scrollToPosition(position);
        idleFor(10);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Intent next(StudioShapesActivity shapes, String pack) {
        shapes.findViewById(R.id.next).performClick();
        // The customize screen is started only after work on the looper, so the test waits for its
        // intent.
        waitFor(() -> shadowOf(shapes).peekNextStartedActivity() != null);
        return opened(shapes, StudioCustomizeActivity.class, pack);
    }

    private static <T extends Activity> T open(Class<T> screen, String path, String pack) {
        // Both screens opened here read the picture from image_path and the pack from
        // stickerPackId.
        return Robolectric.buildActivity(screen, new Intent().putExtra("image_path", path).putExtra("stickerPackId", pack)).setup().get();
    }

    /** The activity the screen started, checked to be the given one for the pack. */
    private static Intent opened(FragmentActivity from, Class<?> screen, String pack) {
        // Checks both the target class and that the pack id is passed on unchanged.
        Intent intent = nextStarted(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(pack, intent.getStringExtra("stickerPackId"));
        return intent;
    }

    private static Bitmap sticker(Intent customize) {
        // Customize receives the sticker as encoded bytes in the intent, not as a file path.
        byte[] png = customize.getByteArrayExtra("stickerImageByteArray");
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

}
