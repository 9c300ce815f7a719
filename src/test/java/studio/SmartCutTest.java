/*
 * Drives the smart cut screen under Robolectric. openSmartCut draws a red disc on a plain or
 * striped background, saves it as a PNG, starts the studio with it and follows the studio's smart
 * cut option into SmartCutActivity. The tests read the EraseView's bitmap and move the border seek
 * bar. stroke picks a brush and drags across the middle, then next presses the next button and
 * decodes the PNG bytes handed to customize. Both tests use the pack id "cut-pack", which next
 * checks on each outgoing intent.
 */
package studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.lifecycle.ViewModelProvider;

import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.erase.EraseView;
import io.dorrolor.stickery.Activities.SmartCutActivity;
import io.dorrolor.stickery.Activities.StudioCustomizeActivity;
import io.dorrolor.stickery.Activities.StudioMainActivity;
import removebackground.RemoveBackgroundViewModel;
import testing.AppTest;

/** Job 11: from the studio's smart cut option, the subject is cut from its background and refined. */
public class SmartCutTest extends AppTest {
    @Test
    public void subjectIsCutRefinedAndHandedOn() throws Exception {
        // With a plain white background the automatic cut succeeds, so the test waits until the
        // magic seek bar row turns visible.
        SmartCutActivity cut = openSmartCut(false);
        waitFor(() -> cut.findViewById(R.id.removeBackgroundFragmentMagicSeekbarLayout).getVisibility() == View.VISIBLE);
        EraseView erase = eraseView(cut);
        // The 400 px picture is shown at 272 px: the red disc (radius 120 -> 82) stays, the white is removed
        // (but for a margin of about 20 px the outline leaves evenly all round the disc).
        Bitmap magic = erase.getFinalBitmap();
        assertEquals(Color.RED, magic.getPixel(136, 136));
        assertEquals(Color.RED, magic.getPixel(136 + 55, 136));
        // Each point is a corner or lies 106 px from the centre (30 = 136 - 106, 242 = 136 + 106),
        // which is past the radius plus margin of 82 + 20 = 102.
        for (int[] p : new int[][]{{4, 4}, {267, 267}, {30, 136}, {136, 30}, {242, 136}, {136, 242}})
            assertEquals(0, Color.alpha(magic.getPixel(p[0], p[1])));

        // A wider border removes more around the subject.
        ((SeekBar) cut.findViewById(R.id.removeBackgroundFragmentMagicSeekbarView)).setProgress(5);
        // The view model publishes the border value once it is applied, so waiting on it ensures
        // the bitmap read next reflects progress 5.
        RemoveBackgroundViewModel model = new ViewModelProvider(cut).get(RemoveBackgroundViewModel.class);
        waitFor(() -> model.getMagicBorder().getValue() != null);
        Bitmap bordered = erase.getFinalBitmap();
        // The wider border must remove at least a tenth of the pixels with alpha above 128, while
        // the centre stays red.
        assertTrue(opaque(bordered) < opaque(magic) * 0.9);
        assertEquals(Color.RED, bordered.getPixel(136, 136));

        // An erase stroke across the middle clears it; a restore stroke over it brings it back.
        stroke(cut, erase, R.string.smart_cut_erase);
        // The exported sticker is 512 px, so the stroke along row 136 of the 272 px view lands on
        // row 256. Points 150 px above and below it are untouched red.
        Bitmap erased = next(cut);
        assertEquals(0, Color.alpha(erased.getPixel(256, 256)));
        assertEquals(Color.RED, erased.getPixel(256, 256 - 150));
        assertEquals(Color.RED, erased.getPixel(256, 256 + 150));
        for (int[] p : new int[][]{{6, 6}, {505, 6}, {6, 505}, {505, 505}})
            assertEquals(0, Color.alpha(erased.getPixel(p[0], p[1])));
        // The restore brush drawn over the same path brings the erased centre back to red.
        stroke(cut, erase, R.string.smart_cut_restore);
        assertEquals(Color.RED, next(cut).getPixel(256, 256));
    }

    @Test
    public void unplainBackgroundAlertsAndStaysEditable() throws Exception {
        // The striped picture makes the automatic cut fail, so the test waits for a showing dialog
        // whose visible texts include smart_cut_failed.
        SmartCutActivity cut = openSmartCut(true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(cut.getString(R.string.smart_cut_failed)));
        // After the failure the border seek bar row stays hidden, yet the erase brush below still
        // works.
        assertEquals(View.GONE, cut.findViewById(R.id.removeBackgroundFragmentMagicSeekbarLayout).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        stroke(cut, eraseView(cut), R.string.smart_cut_erase);
        Bitmap out = next(cut);
        assertEquals(0, Color.alpha(out.getPixel(256, 256)));
        // The background is not removed in this case, so a corner of the export stays fully
        // opaque.
        assertEquals(255, Color.alpha(out.getPixel(6, 6)));
        assertEquals(Color.RED, out.getPixel(256, 256 - 120));
    }

    /** A 400 px picture of a red disc (radius 120) on white, or on black and white stripes; studio -> smart cut. */
    private static SmartCutActivity openSmartCut(boolean striped) throws Exception {
        ownPack("cut-pack", 0);
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        // Paint starts black, so each stripe covers x to x + 10 of every 20 px before the colour
        // turns red for the disc.
        if (striped) for (int x = 0; x < 400; x += 20) canvas.drawRect(x, 0, x + 10, 400, paint);
        paint.setColor(Color.RED);
        canvas.drawCircle(200, 200, 120, paint);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut.png");
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }

        StudioMainActivity studio = Robolectric.buildActivity(StudioMainActivity.class, new Intent()
                .putExtra("image_path", file.getPath()).putExtra("stickerPackId", "cut-pack")).setup().get();
        studio.findViewById(R.id.trim_option_smartCut).performClick();
        // The smart cut screen is not started at once on click, so the main looper runs until the
        // studio has queued its start intent.
        waitFor(() -> shadowOf(studio).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(SmartCutActivity.class, shadowOf(studio).getNextStartedActivity()).setup().get();
    }

    private static EraseView eraseView(SmartCutActivity cut) {
        // The erase view is added to its layout only after setup. Its 272 px width is the scale
        // that every pixel check in the tests assumes.
        waitFor(() -> ((LinearLayout) cut.findViewById(R.id.backgroundRemoverEraseViewLayout)).getChildCount() > 0);
        EraseView view = (EraseView) ((LinearLayout) cut.findViewById(R.id.backgroundRemoverEraseViewLayout)).getChildAt(0);
        assertEquals(272, view.getWidth());
        return view;
    }

    /** Picks the brush by its button, then drags the finger across the middle; the magnifier shows meanwhile. */
    private static void stroke(SmartCutActivity cut, EraseView view, int brush) {
        ArrayList<View> buttons = new ArrayList<>();
        cut.getWindow().getDecorView().findViewsWithText(buttons, cut.getString(brush), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // Runs the main looper once so the chosen brush is applied before the first touch arrives.
        waitFor(() -> true);
        View glass = cut.findViewById(R.id.backgroundRemoverFreeHandPreviewView);
        long t = SystemClock.uptimeMillis();
        // Nine events 16 ms apart go from x = 106 to 106 + 7.5 * 8 = 166 along row 136: a down,
        // seven moves, then an up. The magnifier is visible after every event but the last.
        for (int i = 0; i <= 8; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, 106 + 7.5f * i, 136, 0));
            assertEquals(i < 8 ? View.VISIBLE : View.GONE, glass.getVisibility());
        }
    }

    private static int opaque(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (Color.alpha(b.getPixel(x, y)) > 128) n++;
        return n;
    }

    /** Presses next, opens customize with what it was given (for the cut's pack), returns that picture. */
    private static Bitmap next(SmartCutActivity cut) {
        cut.findViewById(R.id.nextSmart).performClick();
        Intent intent = shadowOf(cut).getNextStartedActivity();
        assertEquals(StudioCustomizeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cut-pack", intent.getStringExtra("stickerPackId"));
        byte[] bytes = intent.getByteArrayExtra("stickerImageByteArray");
        Robolectric.buildActivity(StudioCustomizeActivity.class, intent).setup();
        // Setting up customize shows a dialog, so the test waits until the latest dialog has
        // closed before decoding the bytes customize was given.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(picture);
        return picture;
    }
}
