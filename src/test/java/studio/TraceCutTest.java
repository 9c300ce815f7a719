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
        ownPack("trace-pack", 0);
        StudioMainActivity studio = Robolectric.buildActivity(StudioMainActivity.class, new Intent()
                .putExtra("image_path", redPictureFile("trace.png", 400, 400)).putExtra("stickerPackId", "trace-pack")).setup().get();
        studio.findViewById(R.id.trim_option_trace).performClick();
        EditorDrawPathActivity editor = Robolectric.buildActivity(EditorDrawPathActivity.class,
                shadowOf(studio).getNextStartedActivity()).setup().get();
        waitFor(() -> true);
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

    /** Traces, with the finger, the circle at 150,250 radius 120 in picture pixels (the view fits the picture in). */
    private static void drawCircle(ClayView clay) {
        float s = Math.min(clay.getWidth(), clay.getHeight()) / 400f;
        float left = (clay.getWidth() - 400 * s) / 2, top = (clay.getHeight() - 400 * s) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 24; i++) {
            double a = 2 * Math.PI * i / 24;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 24 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            clay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action,
                    left + s * (150 + 120 * (float) Math.cos(a)), top + s * (250 + 120 * (float) Math.sin(a)), 0));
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
