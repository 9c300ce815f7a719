// Stand-in for the segmentation library's callback: receives the subject mask or the failure.
package segmentation;

import android.graphics.Bitmap;

public interface SegmentationCallback {
    void onSuccess(Bitmap result);

    void onFailure(Exception e);
}
