// Stand-in for the machine-learning subject segmenter, whose model cannot be had. It computes a
// real mask with plain image processing, for pictures whose subject stands on a fairly plain
// background: the background colour is taken from the picture's border, the background is every
// pixel near that colour that is connected to the border, and what is left, cleaned up and cut
// down to its main parts, is the subject.
package segmentation;

import android.graphics.Bitmap;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.Arrays;

public class ImageSegmenter {
    /** Border colours further than this (RGB distance) from the background colour make it not plain. */
    private static final int MAX_BORDER_SPREAD = 40;

    /**
     * Calls back, on the calling thread, with a mask of the bitmap's size: opaque white on the
     * subject and transparent elsewhere (the other way round with invert), or with a failure when
     * the background is not plain or no subject stands out.
     */
    public static void process(Bitmap bitmap, boolean invert, SegmentationCallback callback) {
        if (!OpenCVLoader.initDebug()) {
            callback.onFailure(new IllegalStateException("OpenCV could not be loaded"));
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // The background colour is the per-channel median of the border pixels.
        int[] border = new int[2 * width + 2 * height - 4];
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width, y = i / width;
            if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                border[count++] = pixels[i];
            }
        }
        int background = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int[] channel = new int[count];
            for (int i = 0; i < count; i++) {
                channel[i] = (border[i] >> shift) & 0xff;
            }
            Arrays.sort(channel);
            background |= channel[count / 2] << shift;
        }

        // Most of the border must be close to that colour; the subject may touch some of it.
        int[] borderDistances = new int[count];
        for (int i = 0; i < count; i++) {
            borderDistances[i] = distance(border[i], background);
        }
        Arrays.sort(borderDistances);
        int spread = borderDistances[count * 6 / 10];
        if (spread > MAX_BORDER_SPREAD) {
            callback.onFailure(new IllegalArgumentException("The background is not plain"));
            return;
        }
        int threshold = 40 + 2 * spread;

        byte[] nearBackground = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            nearBackground[i] = (byte) (distance(pixels[i], background) <= threshold ? 255 : 0);
        }
        Mat near = new Mat(height, width, CvType.CV_8UC1);
        near.put(0, 0, nearBackground);
        Mat labelsMat = new Mat();
        int labelCount = Imgproc.connectedComponents(near, labelsMat, 4, CvType.CV_32S);
        int[] labels = new int[pixels.length];
        labelsMat.get(0, 0, labels);

        // Background regions are the near-colour regions that reach the border; anything else,
        // holes of background colour inside the subject included, belongs to the subject.
        boolean[] touchesBorder = new boolean[labelCount];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width, y = i / width;
            if (nearBackground[i] != 0 && (x == 0 || y == 0 || x == width - 1 || y == height - 1)) {
                touchesBorder[labels[i]] = true;
            }
        }
        byte[] subject = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            subject[i] = (byte) (nearBackground[i] != 0 && touchesBorder[labels[i]] ? 0 : 255);
        }

        // An opening drops specks and thin strands of noise.
        Mat subjectMat = new Mat(height, width, CvType.CV_8UC1);
        subjectMat.put(0, 0, subject);
        Imgproc.morphologyEx(subjectMat, subjectMat, Imgproc.MORPH_OPEN,
                Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(5, 5)));

        // The subject is the largest part and any part at least a quarter its size.
        Mat stats = new Mat();
        int parts = Imgproc.connectedComponentsWithStats(subjectMat, labelsMat, stats, new Mat(), 8, CvType.CV_32S);
        int[] areas = new int[parts];
        int largest = 0;
        for (int label = 1; label < parts; label++) {
            areas[label] = (int) stats.get(label, Imgproc.CC_STAT_AREA)[0];
            largest = Math.max(largest, areas[label]);
        }
        if (largest < pixels.length / 100) {
            callback.onFailure(new IllegalArgumentException("No subject found"));
            return;
        }
        labelsMat.get(0, 0, labels);
        int[] mask = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            boolean isSubject = labels[i] != 0 && areas[labels[i]] * 4 >= largest;
            mask[i] = isSubject != invert ? 0xffffffff : 0;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(mask, 0, width, 0, 0, width, height);
        callback.onSuccess(result);
    }

    private static int distance(int color, int other) {
        int dr = ((color >> 16) & 0xff) - ((other >> 16) & 0xff);
        int dg = ((color >> 8) & 0xff) - ((other >> 8) & 0xff);
        int db = (color & 0xff) - (other & 0xff);
        return (int) Math.sqrt(dr * dr + dg * dg + db * db);
    }
}
