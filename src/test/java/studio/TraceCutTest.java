package studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.spacemushrooms.stickery.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import io.dorrolor.stickery.Activities.EditorDrawPathActivity;
import io.dorrolor.stickery.Activities.StudioCustomizeActivity;
import io.dorrolor.stickery.Activities.StudioMainActivity;
import io.dorrolor.stickery.Views.ClayView.view.ClayView;
import testing.AppTest;

/** Job 9: trace an outline over a picture, from the studio's trace option to customize. */
public class TraceCutTest extends AppTest {
    @Test
    public void traceCutKeepsInsideOrInvertedOutside() throws Exception {
        EditorDrawPathActivity editor = openEditor(400, 400);
        ClayView clay = editor.findViewById(R.id.clayView);
        View next = editor.findViewById(R.id.next);
        assertFalse(next.isEnabled());
        drawCircle(clay);
        assertTrue(next.isEnabled());
        editor.findViewById(R.id.reset).performClick();
        assertFalse(next.isEnabled());

        // Kept: the circle's box, fitted to 512: red inside the circle, clear in the corners.
        drawCircle(clay);
        Bitmap kept = exported(editor);
        assertRing(kept, 256, 256, 256, Color.RED, 0);
        for (int[] p : new int[][]{{8, 8}, {503, 8}, {8, 503}, {503, 503}})
            assertEquals(0, Color.alpha(kept.getPixel(p[0], p[1])));

        // Inverted: the whole picture (400 -> 512) with the circle (centre 150,250, radius 120) cut out.
        editor.findViewById(R.id.invert).performClick();
        Bitmap outside = exported(editor);
        assertRing(outside, 192, 320, 153.6f, 0, Color.RED);
        assertEquals(Color.RED, outside.getPixel(4, 4));
    }

    /** An outline that starts left of the picture crops to the part inside it: no clear band on the right. */
    @Test
    public void outlineOverPictureEdgeCropsOnlyThePictureItCovers() {
        EditorDrawPathActivity editor = openEditor(200, 400);
        drawCircle(editor.findViewById(R.id.clayView), 200, 400, 40, 200, 80);
        Bitmap kept = exported(editor); // picture x 0..120, y 120..280: 384x512, centred in 512
        for (int x : new int[]{56, 456}) assertEquals(0, Color.alpha(kept.getPixel(x, 256)));
        for (int x : new int[]{72, 440}) assertEquals(Color.RED, kept.getPixel(x, 256));
    }

    /** A red picture of the given size, from the studio's trace option to the trace editor. */
    private static EditorDrawPathActivity openEditor(int width, int height) {
        ownPack("trace-pack", 0);
        StudioMainActivity studio = Robolectric.buildActivity(StudioMainActivity.class, new Intent()
                .putExtra("image_path", redPictureFile("trace.png", width, height)).putExtra("stickerPackId", "trace-pack")).setup().get();
        studio.findViewById(R.id.trim_option_trace).performClick();
        EditorDrawPathActivity editor = Robolectric.buildActivity(EditorDrawPathActivity.class,
                shadowOf(studio).getNextStartedActivity()).setup().get();
        waitFor(() -> true);
        return editor;
    }

    /** Pixels at 0.9 radius (and the centre) are inside, at 1.1 radius outside, in eight directions. */
    private static void assertRing(Bitmap b, float x, float y, float r, int inside, int outside) {
        assertEquals(inside, b.getPixel((int) x, (int) y));
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4;
            for (float f : new float[]{0.9f, 1.1f}) {
                int px = (int) (x + f * r * Math.cos(a)), py = (int) (y + f * r * Math.sin(a));
                if (px >= 0 && py >= 0 && px < b.getWidth() && py < b.getHeight())
                    assertEquals(f < 1 ? inside : outside, b.getPixel(px, py));
            }
        }
    }

    /** Traces, with the finger, the circle at 150,250 radius 120 in the 400x400 picture's pixels. */
    private static void drawCircle(ClayView clay) {
        drawCircle(clay, 400, 400, 150, 250, 120);
    }

    /** Traces, with the finger, a circle given in picture pixels (the view fits the picture in). */
    private static void drawCircle(ClayView clay, int width, int height, float x, float y, float r) {
        float s = Math.min(clay.getWidth() / (float) width, clay.getHeight() / (float) height);
        float left = (clay.getWidth() - width * s) / 2, top = (clay.getHeight() - height * s) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 24; i++) {
            double a = 2 * Math.PI * i / 24;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 24 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            clay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action,
                    left + s * (x + r * (float) Math.cos(a)), top + s * (y + r * (float) Math.sin(a)), 0));
        }
    }

    /** Presses next and opens customize with the picture it was given; returns that picture. */
    private static Bitmap exported(EditorDrawPathActivity editor) {
        editor.findViewById(R.id.next).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals("trace-pack", intent.getStringExtra("stickerPackId"));
        byte[] bytes = intent.getByteArrayExtra("stickerImageByteArray");
        Robolectric.buildActivity(StudioCustomizeActivity.class, intent).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
