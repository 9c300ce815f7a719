/*
 * Loads, encodes, resamples and reorients images on Android. decodeSampledBitmap reads the file
 * twice. The first pass reads only the bounds, which calculateInSampleSize turns into a
 * subsampling factor aimed at about 1500 by 1500 pixels. The second pass decodes at that factor,
 * and fixOrientation then rotates the result to match the file's EXIF orientation tag. The Base64
 * pair converts between bitmaps and text, fitToSquare letterboxes an image into a square canvas,
 * and addImageToGallery registers an already written file with the media store.
 */
package app.purchase;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/** An image utility class */
public class BitmapUtils {
  /**
   * Records the file as a PNG taken now. Only its path is passed to the media store, so the file
   * must already exist at filePath, and the returned Uri is discarded.
   */
  public static void addImageToGallery(final String filePath, final Context context) {

    ContentValues values = new ContentValues();

    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
    values.put(MediaStore.MediaColumns.DATA, filePath);

    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
  }

  public static Bitmap decodeBase64Bitmap(String encodedBitmap) {
    // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
    // returns null when the bytes are not a decodable image.
    byte[] decodedBytes = Base64.decode(encodedBitmap, Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
  }

  public static String encodeBitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat compression) {
    // A null bitmap gives "". Base64.DEFAULT inserts line breaks.
    String encodedResult = "";
    if (bitmap != null) {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      // Quality 100 only affects lossy formats such as JPEG and WEBP.
      bitmap.compress(compression, 100, byteArrayOutputStream);
      byte[] byteArray = byteArrayOutputStream.toByteArray();
      encodedResult = Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    return encodedResult;
  }

  /**
   * Needs options filled by a bounds-only decode. Example: a 4000 by 3000 image with a 1500 by
   * 1500 request gives ratios 2 and 3, so the factor starts at 2. Then 12,000,000 / 4 = 3,000,000
   * pixels is within the 4,500,000 cap, so 2 stays and the decode is about 2000 by 1500. An image
   * already inside the request returns 1.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

      // Calculate ratios of height and width to requested height and width
      final int heightRatio = Math.round((float) height / (float) reqHeight);
      final int widthRatio = Math.round((float) width / (float) reqWidth);

      // Choose the smallest ratio as inSampleSize value
      inSampleSize = Math.min(heightRatio, widthRatio);

      // Increase inSampleSize until the sampled pixel count is at most twice
      // the requested pixel count.
      final float totalPixels = width * height;
      final float totalReqPixelsCap = reqWidth * reqHeight * 2;

      while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
        inSampleSize++;
      }
    }

    return inSampleSize;
  }

  public static Bitmap decodeSampledBitmap(String path) throws IOException {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // A bounds-only decode fills outWidth and outHeight without allocating pixels. It consumes the
    // stream, so a second stream is opened for the real decode.
    options.inJustDecodeBounds = true;
    try (FileInputStream boundsStream = new FileInputStream(path)) {
      BitmapFactory.decodeStream(boundsStream, null, options);
    }

    options.inSampleSize = calculateInSampleSize(options, 1500, 1500);
    options.inJustDecodeBounds = false;
    Bitmap bitmap;
    try (FileInputStream bitmapStream = new FileInputStream(path)) {
      bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
    }
    return fixOrientation(bitmap, path);
  }

  /**
   * Makes a filtered, rotated copy and recycles the source, so callers must not use the bitmap
   * they passed in afterward.
   */
  private static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
    Matrix matrix = new Matrix();
    matrix.postRotate(rotation);
    Bitmap rotatedBitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    bitmap.recycle();
    return rotatedBitmap;
  }

  /**
   * Only the three plain rotations are handled. Mirrored orientations, and a missing tag (read as
   * ORIENTATION_NORMAL), return the bitmap untouched.
   */
  private static Bitmap fixOrientation(Bitmap bitmap, String path) throws IOException {
    ExifInterface exif = new ExifInterface(path);
    int orientation =
        exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        return BitmapUtils.rotateBitmap(bitmap, 90);

      case ExifInterface.ORIENTATION_ROTATE_180:
        return BitmapUtils.rotateBitmap(bitmap, 180);

      case ExifInterface.ORIENTATION_ROTATE_270:
        return  BitmapUtils.rotateBitmap(bitmap, 270);
    }

    return bitmap;
  }

  /** Scales the bitmap to fit the square and add transparent regions if needed. */
  public static Bitmap fitToSquare(Bitmap bitmap, int size) {
    int srcWidth = bitmap.getWidth();
    int srcHeight = bitmap.getHeight();
    // Example: a 200 by 100 bitmap into size 100 gives scale 0.5, dx 0 and dy 25, so it is drawn
    // in (0,25)-(100,75) with empty bands above and below.
    float scale = Math.min((float) size / srcWidth, (float) size / srcHeight);
    float dx = (size - scale * srcWidth) / 2;
    float dy = (size - scale * srcHeight) / 2;
    RectF targetRect = new RectF(dx, dy, scale * srcWidth + dx, scale * srcHeight + dy);
    Bitmap resizedBitmap = Bitmap.createBitmap(size, size, bitmap.getConfig());
    Canvas canvas = new Canvas(resizedBitmap);
    canvas.drawBitmap(bitmap, null, targetRect, null);
    return resizedBitmap;
  }
}
