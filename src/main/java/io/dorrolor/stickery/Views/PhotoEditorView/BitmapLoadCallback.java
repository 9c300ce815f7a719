package io.dorrolor.stickery.Views.PhotoEditorView;

import android.graphics.Bitmap;

/**
 * Receives the picture a PhotoEditor renders, on the main thread.
 */
public interface BitmapLoadCallback {
    void onSuccess(Bitmap bitmap);

    void onError(Exception e);
}
