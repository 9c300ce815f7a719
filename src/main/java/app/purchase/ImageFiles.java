/*
 * Stores, loads and removes image files in app-private directories obtained through
 * Context.getDir. Stickers go through saveAsWebp, which scales to 512 by 512 and recompresses at
 * falling quality until under 100000 bytes. Thumbnails go through writeThumbnailPng as 96 by 96
 * PNGs. compressToTempPng writes a 512 by 512 PNG copy whose name carries the "tmpTelegram"
 * marker, which clearTempFilesAsync later deletes on a background thread. Write failures are
 * printed and swallowed, so callers get no error signal.
 */
package app.purchase;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import io.dorrolor.stickery.StickeryApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

public class ImageFiles {
  /**
   * No-op when either name is null (getCacheFile then returns null) or the file is absent; the
   * delete result is ignored.
   */
  public static void deleteCachedFile(String directory, String fileName) {
    File cachedFile = getCacheFile(directory, fileName);
    if (cachedFile != null && cachedFile.exists()) cachedFile.delete();
  }

  /**
   * Uses the URL's last path segment, or a generated id when the URL is null or empty. With a tag
   * not containing "hq", "webp" becomes "png", and the tag is inserted before every dot. So
   * segment "cat.webp" with tag "_s" gives "cat_s.png", and with tag "_hq" gives "cat_hq.webp". A
   * generated id has no dot, so it gets no tag.
   */
  public static String buildFileName(String imageUrl, String tag) {
    String basicFileName = ViewUtils.generateId();
    if (imageUrl != null && !imageUrl.equals("")) {
      basicFileName = Uri.parse(imageUrl).getLastPathSegment();
    }

    if (tag != null && basicFileName != null) {
      if (!tag.contains("hq")) basicFileName = basicFileName.replace("webp", "png");
      basicFileName = basicFileName.replace(".", tag + ".");
    }

    return basicFileName;
  }

  /**
   * getDir returns the named private directory, creating it if needed; the returned File may not
   * exist yet.
   */
  public static File getCacheFile(String targetDir, String fileName) {
    if (targetDir == null || fileName == null) return null;
    ContextWrapper wrapper = new ContextWrapper(StickeryApp.getAppContext());
    File directory = wrapper.getDir(targetDir, Context.MODE_PRIVATE);
    return new File(directory, fileName);
  }

  /**
   * Matches the extension anywhere in the name, not only at the end.
   */
  private static boolean hasImageExtension(String fileName) {
    return fileName.contains(".webp") || fileName.contains(".jpg") || fileName.contains(".png");
  }

  /**
   * Deletes each file whose name contains "tmpTelegram", the marker compressToTempPng adds; failed
   * deletes are ignored.
   */
  private static void deleteTempFiles(File directory) {
    if (directory.exists()) {
      for (File file : directory.listFiles()) {
        if (file.getName().contains("tmpTelegram")) file.delete();
      }
    }
  }

  /**
   * Returns null if the file cannot be opened or read; BitmapFactory also returns null for
   * undecodable data.
   */
  public static Bitmap loadBitmap(String path) {
    File img = new File(path);
    try (FileInputStream in = new FileInputStream(img)) {
      return BitmapFactory.decodeStream(in);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Stretches to 512 by 512 regardless of aspect ratio. The output is opened first, so an
   * unopenable path writes nothing.
   */
  private static void saveAsWebp(String targetPath, Bitmap bitmap) {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(targetPath);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    }

    bitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, true);

    ByteArrayOutputStream imgOutputStream = null;
    int imgSize = 100000;
    int quality = 100;

    // The starting size of 100000 gives 100, forcing at least one pass. Passes run at quality 100,
    // 90, 80 and so on until the output is under 100000 bytes; for example, 130000 bytes at 100
    // gives 130 and another pass at 90. Only the last pass's bytes are written.
    while (imgSize / 1000 >= 100) {
      imgOutputStream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.WEBP, quality, imgOutputStream);
      imgSize = imgOutputStream.toByteArray().length;
      quality -= 10;
    }

    try {
      out.write(imgOutputStream.toByteArray());
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void writeThumbnailPng(String targetPath, Bitmap bitmap) {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(targetPath);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    }

    // Same loop as saveAsWebp, applied to a 96 by 96 PNG.
    bitmap = Bitmap.createScaledBitmap(bitmap, 96, 96, true);

    ByteArrayOutputStream imgOutputStream = null;
    int imgSize = 100000;
    int quality = 100;
    while (imgSize / 1000 >= 100) {
      imgOutputStream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, quality, imgOutputStream);
      imgSize = imgOutputStream.toByteArray().length;
      quality -= 10;
    }

    try {
      out.write(imgOutputStream.toByteArray());
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The directory is resolved on the calling thread, but deletion runs on a new thread, so this
   * returns before any file is gone.
   */
  public static void clearTempFilesAsync(String directory) {
    ContextWrapper wrapper = new ContextWrapper(StickeryApp.getAppContext());
    File targetDirectory = wrapper.getDir(directory, Context.MODE_PRIVATE);
    new Thread(() -> deleteTempFiles(targetDirectory)).start();
  }

  public static void saveBitmap(Bitmap image, File file) {
    String path = file.getPath();
    saveAsWebp(path, image);
  }

  /**
   * Returns the bitmap at its decoded size; only the saved file is scaled to 512 by 512.
   */
  public static Bitmap saveStreamAsBitmap(ResponseBody body, File file) {
    Bitmap bitmap = BitmapFactory.decodeStream(body.byteStream());
    saveAsWebp(file.getPath(), bitmap);
    return bitmap;
  }

  /**
   * Writes a full-quality PNG with no scaling, and the stream is closed in finally even when
   * compress throws.
   */
  public static void saveBitmapAsPng(Bitmap image, File file) {
    FileOutputStream out = null;

    try {
      out = new FileOutputStream(file);
      image.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public static File compressToTempPng(String imgPath) {
    Bitmap image = loadBitmap(imgPath);
    // "/x/cat.webp" becomes "/x/cat-tmpTelegram.png" in the same directory, a name deleteTempFiles
    // matches.
    String targetPath = imgPath.replace(".webp", "-tmpTelegram.png");

    FileOutputStream out = null;
    try {
      out = new FileOutputStream(targetPath);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // Returns the target File even when it could not be opened, so that file may not exist.
      return new File(targetPath);
    }

    image = Bitmap.createScaledBitmap(image, 512, 512, true);

    ByteArrayOutputStream imgOutputStream = null;
    int imgSize = 512000;
    int quality = 100;
    // Same as saveAsWebp, with a 512000-byte limit. PNG ignores the quality, so the passes stop at
    // quality 0 and a larger image is written as it is.
    while (imgSize / 1000 >= 512 && quality >= 0) {
      imgOutputStream = new ByteArrayOutputStream();
      image.compress(Bitmap.CompressFormat.PNG, quality, imgOutputStream);
      imgSize = imgOutputStream.toByteArray().length;
      quality -= 10;
    }

    try {
      out.write(imgOutputStream.toByteArray());
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return new File(targetPath);
  }

  public static void saveStickerWebp(Bitmap image, String directory, String fileName) {
    ContextWrapper wrapper = new ContextWrapper(StickeryApp.getAppContext());
    File targetDirectory = wrapper.getDir(directory, Context.MODE_PRIVATE);

    // getDir normally creates the directory already; this gives up silently only if it is missing
    // and mkdir fails.
    if (!targetDirectory.exists() && !targetDirectory.mkdir()) return;

    // A bare name such as "cat" becomes "cat.webp".
    if (!ImageFiles.hasImageExtension(fileName)) fileName += ".webp";

    File file = new File(targetDirectory, fileName);
    String path = file.getPath();

    saveAsWebp(path, image);
  }

  public static void saveThumbnail(Bitmap image, String directory, String fileName) {
    ContextWrapper wrapper = new ContextWrapper(StickeryApp.getAppContext());
    File targetDirectory = wrapper.getDir(directory, Context.MODE_PRIVATE);

    if (!targetDirectory.exists() && !targetDirectory.mkdir()) return;

    // A bare name such as "cat" becomes "cat.png".
    if (!ImageFiles.hasImageExtension(fileName)) fileName += ".png";

    File file = new File(targetDirectory, fileName);
    String path = file.getPath();

    writeThumbnailPng(path, image);
  }

  public static void saveStreamAsThumbnail(ResponseBody body, File file) {
    Bitmap bitmap = BitmapFactory.decodeStream(body.byteStream());
    writeThumbnailPng(file.getPath(), bitmap);
  }
}
