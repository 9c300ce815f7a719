/*
 * Renders customized stickers in the customize screen and inspects their pixels. A Pro user's
 * border width, colour and filter must show in the rendered bitmap, and text edits change the text
 * view. Ornaments are added and dragged, and the saved file and its tray images land in the pack.
 * A free user with a Pro colour is stopped at the pro dialog and asked before leaving with unsaved
 * text. The pixel helpers read colours from the editor's bitmap or the saved file, and rendered
 * waits for each render first.
 */
package studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.purchase.ImageFiles;
import app.ui.AddTextDialogFragment;
import app.ui.OrnamentsDialogFragment;
import data.StickerRepository;
import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.StudioCustomizeActivity;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Views.MagicTextView;
import io.dorrolor.stickery.Views.PhotoEditorView.PhotoEditorView;
import io.realm.Realm;
import store.StoreBase;

/** Job 12: customize a sticker (border, filter, text, ornaments) and save it into its pack. */
public class CustomizeTest extends StoreBase {
    /**
     * Exact values the palette's Red and Blue entries must produce; Red is compared with
     * assertEquals against the text colour, so it must match bit for bit.
     */
    private static final int RED = Color.parseColor("#F44336"), BLUE = Color.parseColor("#2196F3");

    @Test
    public void borderFilterTextAndOrnamentsGoIntoTheSavedSticker() {
        // Pro, so every border, colour and font choice below is accepted and save goes through.
        BillingClient.recordPurchaseForTest("stickery_pro_sub");
        StudioCustomizeActivity studio = studio(false).get();
        RecyclerView items = studio.findViewById(R.id.itemsRecyclerView);

        // The first render has the default white border; width, colour and filter render anew.
        int[] first = edge(rendered(studio));
        assertTrue(near(Color.WHITE, first[0]));
        studio.findViewById(R.id.open_border_options).performClick();
        studio.findViewById(R.id.select_border_width).performClick();
        StudioTest.choose(items, "Extra");
        // More than four pixels wider than the default band means the Extra width was applied.
        assertTrue(edge(rendered(studio))[1] > first[1] + 4);
        studio.findViewById(R.id.select_border_color).performClick();
        StudioTest.choose(items, "Blue");
        assertTrue(near(BLUE, edge(rendered(studio))[0]));
        studio.findViewById(R.id.open_filter_options).performClick();
        StudioTest.choose(items, "Gray");
        assertTrue(near(Color.rgb(76, 76, 76), rendered(studio).getPixel(256, 256)));

        // A text: added, edited, coloured, outlined and set in another font.
        studio.findViewById(R.id.add_text_option).performClick();
        type(studio, "", "Hi");
        MagicTextView text = studio.findViewById(R.id.boxContent);
        studio.findViewById(R.id.change_text).performClick();
        type(studio, "Hi", "Hello");
        assertEquals("Hello", text.getText().toString());
        studio.findViewById(R.id.select_color).performClick();
        StudioTest.choose(items, "Red");
        assertEquals(RED, text.getCurrentTextColor());
        studio.findViewById(R.id.select_border).performClick();
        StudioTest.choose(items, "Black");
        Typeface font = text.getTypeface();
        studio.findViewById(R.id.select_font).performClick();
        StudioTest.choose(items, "Serif");
        assertNotSame(font, text.getTypeface());

        // The star ornament moved up, an emoji moved down.
        PhotoEditorView editor = studio.findViewById(R.id.photoEditorView);
        // A third of the editor's shorter side, e.g. 300 for a 900 by 1200 editor.
        int shift = Math.min(editor.getWidth(), editor.getHeight()) / 3;
        drag(ornament(studio, 1), -shift);
        // The emoji is the adapter entry at an index equal to the number of ornament items, the
        // first entry after that many.
        View emoji = ornament(studio, StickerRepository.createOrnamentItems().size());
        drag(emoji, shift);
        // The emoji view nests its text two ViewGroups deep.
        assertEquals("\ud83d\ude00", ((TextView) ((ViewGroup) ((ViewGroup) emoji).getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(4, editor.getChildCount());

        // Saved: the first sticker of the pack, its tray icon; the file shows all of it.
        studio.findViewById(R.id.save).performClick();
        waitFor(studio::isFinishing);
        assertEquals(DetailPackActivity.class.getName(), nextStarted(studio).getComponent().getClassName());
        StickerPack pack = StickerRepository.findStickerPackByIdentifier(Realm.getDefaultInstance(), "store-pack");
        assertEquals(1, pack.stickers.size());
        Sticker sticker = pack.stickers.get(0);
        assertTrue(sticker.is_tray_icon);
        // Tray names derive from the image name without .webp, e.g. a3.webp gives a3-tray.png and
        // a3-hq-tray.png.
        String name = sticker.imageFileName.replace(".webp", "");
        assertEquals(name + "-tray.png", pack.trayImageFile);
        assertEquals(name + "-hq-tray.png", pack.hqTrayImageFile);
        assertTrue(ImageFiles.getCacheFile("store-pack", pack.trayImageFile).exists());
        assertTrue(ImageFiles.getCacheFile("store-pack", pack.hqTrayImageFile).exists());
        Bitmap saved = BitmapFactory.decodeFile(ImageFiles.getCacheFile("store-pack", sticker.imageFileName).getPath());
        // Colour counts in the saved file show the blue border and the red and black text were
        // drawn into it, with over 500 pixels of the last colour.
        assertTrue(near(BLUE, edge(saved)[0]));
        assertTrue(count(saved, RED) > 100);
        assertTrue(count(saved, Color.BLACK) > 100);
        assertTrue(count(saved, Color.parseColor("#FFB300")) > 500);
    }

    @Test
    public void freeUserWithProItemGetsProDialogAndLeavingAsks() {
        StudioCustomizeActivity studio = studio(false).get();
        assertEquals(View.VISIBLE, studio.findViewById(R.id.premium_icon_add_text_option).getVisibility());
        RecyclerView items = studio.findViewById(R.id.itemsRecyclerView);
        studio.findViewById(R.id.select_border_width).performClick();
        // With no border, the outermost opaque pixels are the picture's own red disc.
        StudioTest.choose(items, "None");
        assertTrue(near(Color.RED, edge(rendered(studio))[0]));
        // A colour chosen while there is no border shows the default one.
        studio.findViewById(R.id.select_border_color).performClick();
        StudioTest.choose(items, "Black");
        assertTrue(near(Color.BLACK, edge(rendered(studio))[0]));
        // Pink is the choice that needs Pro; rendered is called only to wait until its render
        // ends.
        StudioTest.choose(items, "Pink");
        rendered(studio);

        // Pro colour: the pro dialog, nothing saved.
        studio.findViewById(R.id.save).performClick();
        idleFor(100);
        DialogFragment pro = dialogFragment(studio, "ProRequiredDialog");
        ((AlertDialog) pro.requireDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertFalse(studio.isFinishing());
        assertEquals(0, StickerRepository.findStickerPackByIdentifier(Realm.getDefaultInstance(), "store-pack").stickers.size());

        // With a text added, back asks before leaving.
        studio.findViewById(R.id.add_text_option).performClick();
        type(studio, "", "Hi");
        studio.findViewById(R.id.back).performClick();
        assertFalse(studio.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(ask.getWindow().getDecorView()).contains("If you leave now, your sticker will be lost."));
        // Clicks every touchable TextView labelled YES in the dialog's view tree.
        for (View option : ask.getWindow().getDecorView().getTouchables())
            if (option instanceof TextView && ((TextView) option).getText().toString().equals("YES")) option.performClick();
        assertTrue(studio.isFinishing());
    }

    /** The rendered sticker customize shows, once its render is done. */
    private static Bitmap rendered(StudioCustomizeActivity studio) {
        // Once the latest dialog is hidden, the editor's source holds the new bitmap, which must
        // be a BitmapDrawable for the cast.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        PhotoEditorView editor = studio.findViewById(R.id.photoEditorView);
        return ((BitmapDrawable) editor.getSource().getDrawable()).getBitmap();
    }

    /** Along the middle row from the right: the colour just inside the outline, and how wide a band lies before the picture. */
    private static int[] edge(Bitmap b) {
        // Example: on a 512-wide row whose last 10 columns are transparent, x stops at 501; if
        // columns 501 down to 490 differ from the inside colour and 489 matches it, width is 12
        // and the colour is read at 499.
        int inside = b.getPixel(256, 256), x = b.getWidth() - 1, width = 0;
        while (Color.alpha(b.getPixel(x, 256)) < 128) x--;
        while (!near(inside, b.getPixel(x - width, 256))) width++;
        return new int[]{b.getPixel(x - 2, 256), width};
    }

    private static boolean near(int a, int b) {
        // Only b must be nearly opaque, so argument order matters; distance is the sum of channel
        // differences, e.g. white against (240, 240, 240) gives 45 and matches, against (230, 230,
        // 230) gives 75 and does not.
        return Color.alpha(b) > 200 && Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 60;
    }

    private static int count(Bitmap b, int colour) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) if (near(colour, b.getPixel(x, y))) n++;
        return n;
    }

    /** Checks the text the text dialog opens with, types the new one and presses done. */
    private static void type(StudioCustomizeActivity studio, String shown, String typed) {
        // Idles first so the text dialog opened by the preceding click exists before its view is
        // looked up.
        idleFor(100);
        View dialog = ((Fragment) studio.getSupportFragmentManager().findFragmentByTag(AddTextDialogFragment.TAG)).requireView();
        EditText field = dialog.findViewById(R.id.add_text_edit_text);
        assertEquals(shown, field.getText().toString());
        field.setText(typed);
        dialog.findViewById(R.id.add_text_done_tv).performClick();
        idleFor(100);
    }

    /** Opens the ornaments sheet, taps the item at the position and returns the view it added. */
    private static View ornament(StudioCustomizeActivity studio, int position) {
        studio.findViewById(R.id.open_ornaments_options).performClick();
        idleFor(100);
        OrnamentsDialogFragment sheet = null;
        // Keeps the last ornaments sheet among the fragments; with none, sheet stays null and the
        // next line throws.
        for (Fragment f : studio.getSupportFragmentManager().getFragments()) if (f instanceof OrnamentsDialogFragment) sheet = (OrnamentsDialogFragment) f;
        RecyclerView grid = sheet.requireDialog().findViewById(R.id.rvEmoji);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idleFor(100);
        PhotoEditorView editor = studio.findViewById(R.id.photoEditorView);
        // The tapped ornament is taken to be the editor's last child.
        return editor.getChildAt(editor.getChildCount() - 1);
    }

    /** Moves an added view down by dy (up when negative) with a finger. */
    private static void drag(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, actions[i], 10, 10 + (i > 0 ? dy : 0), 0));
        idleFor(100);
    }
}
