// Stand-in for the device's camera app, which can't be had here: the screen that answers
// MediaStore.ACTION_IMAGE_CAPTURE. It takes the picture in front of its lens (scene, set by
// whoever holds the device), writes it as a JPEG to the EXTRA_OUTPUT uri the caller passed, and
// answers RESULT_OK; with nothing to shoot or nowhere to write it answers RESULT_CANCELED.
package device;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

public class CameraActivity extends Activity {
    /** What the lens sees. */
    public static Bitmap scene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        setResult(RESULT_CANCELED);
        if (scene != null && output != null) {
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
                setResult(RESULT_OK);
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }
}
