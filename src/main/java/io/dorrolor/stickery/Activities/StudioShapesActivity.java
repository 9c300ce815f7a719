/*
 * Lets the user pick a shape from a horizontal list, previews it over the image, and on Next crops
 * what the image view shows to that shape. Each shape is scaled to 80% and padded back to its size
 * with transparency. The preview inverts the shape's alpha with OpenCV, so the shape shows as a
 * hole in a black overlay. The crop runs on a worker thread: it captures the view, makes it
 * opaque, matches its size to the shape, masks it by the shape's alpha, trims transparent borders
 * and encodes PNG bytes. Those bytes go, through runOnUiThread, to the customize screen.
 * selectedItems records each pick so the pro flag can be computed.
 */
package io.dorrolor.stickery.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stickers.ui.StudioItemAdapter;

import base.BaseActivity;

import com.spacemushrooms.stickery.R;

import app.purchase.BitmapUtils;
import app.purchase.DialogHelper;
import app.purchase.ProItemsUtils;
import app.purchase.ViewUtils;

import data.StickerRepository;

import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Models.StudioItem;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.TouchImageView;
import io.dorrolor.stickery.Views.TypefacedTextView;

import org.opencv.core.CvType;
import org.opencv.core.Scalar;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;

public class StudioShapesActivity extends BaseActivity {

    RecyclerView recyclerView;
    StudioItem selectedItem;
    StudioItemAdapter adapter;
    ImageView shapeImageView;
    TypefacedTextView nextButton;
    TouchImageView imageView;
    Bitmap originalBitmap;
    StickerPack stickerPack;
    /**
     * Current shape after scaleShape. It starts as the circle in onCreate and is replaced by
     * loadShape; both the preview and the crop read it.
     */
    Bitmap shapeBitmap;
    /**
     * Picks merged by addOrReplaceItem; openCustomizeActivity checks them for pro items.
     */
    private ArrayList<StudioItem> selectedItems = new ArrayList<>();

    private void onBackClicked(View view) {
        finish();
    }

    private void openCustomizeActivity(byte[] byteArray) {
        DialogHelper.dismissLoading();
        Intent intent = new Intent(this,StudioCustomizeActivity.class);
        intent.putExtra("stickerPackId",stickerPack.identifier);
        intent.putExtra("stickerImageByteArray",byteArray);
        // True only when a pro item was picked and isFree reports a free user.
        boolean proShapeUsed = ProItemsUtils.INSTANCE.containsProItem(selectedItems) && ViewUtils.isFree();
        intent.putExtra("proShapeUsed", proShapeUsed);
        startActivity(intent);
    }

    private void showImageError() {
        DialogHelper.dismissLoading();
        DialogHelper.showAlert(this, getString(R.string.image_not_read));
    }

    /**
     * Runs on the worker thread. Turning the drawing cache off and on again forces a fresh capture
     * of what the view currently shows.
     */
    private void cropAndOpenCustomize() {

        imageView.setDrawingCacheEnabled(false);
        imageView.setDrawingCacheEnabled(true);
        Bitmap copyImageViewBitmap = Bitmap.createBitmap(imageView.getDrawingCache());
        Bitmap drawnBitmap = composeBitmap(copyImageViewBitmap,shapeBitmap);

        if (drawnBitmap != null) {
            Bitmap squareBitmap = BitmapUtils.fitToSquare(drawnBitmap, 512);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            squareBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            // Starting the activity and closing the dialog are posted back to the main thread.
            runOnUiThread(()-> openCustomizeActivity(byteArray));
        } else {
            runOnUiThread(()-> showImageError());
        }
    }

    private void onNextClicked(View view) {
        DialogHelper.showLoadingDialog(this, getResources().getString(R.string.cropping), true);
        Runnable runnable = () -> cropAndOpenCustomize();
        new Thread(runnable).start();
    }

    private void onShapeSelected(StudioItem studioItem) {
        loadShape(studioItem);
        selectedItems = ProItemsUtils.INSTANCE.addOrReplaceItem(selectedItems, studioItem);
    }

    private void loadShape(StudioItem studioItem) {
        // Looks up the drawable at runtime by the item's shape_image_name.
        int resId = getResources().getIdentifier(studioItem.shape_image_name, "drawable", getApplicationInfo().packageName);
        Bitmap currentShapeBitmap = BitmapFactory.decodeResource(getResources(),resId);
        shapeBitmap = scaleShape(currentShapeBitmap);
        updateShapePreview();
    }


    /**
     * Fills the canvas with opaque black, then draws src on top. Transparent areas of the capture
     * turn black, so every pixel has alpha 255 and only the shape mask decides transparency later.
     */
    public Bitmap toOpaqueBitmap(Bitmap src) {
        Bitmap copy = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(copy);

        canvas.drawARGB(255, 0, 0, 0);
        canvas.drawBitmap(src, 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));

        return copy;
    }

    /**
     * Rows and columns are compared with all-zero arrays. A pixel counts as empty only when its
     * whole ARGB int is 0. For example, a 10x10 bitmap with content only in rows 3..5 and columns
     * 2..7 returns a 6x3 bitmap taken from (2,3). A fully empty bitmap keeps the defaults and
     * comes back at full size.
     */
    public static Bitmap trimTransparent(Bitmap sourceBitmap) {
        int height = sourceBitmap.getHeight();
        int width = sourceBitmap.getWidth();

        // Defaults used when no non-empty row or column is found
        int smallX = 0, largeX = width - 1, smallY = 0, largeY = height - 1;

        int[] rowPixels = new int[width];
        int[] colPixels = new int[height];
        int[] emptyRow = new int[width];
        int[] emptyCol = new int[height];
        Arrays.fill(emptyRow, 0);
        Arrays.fill(emptyCol, 0);

        for(int i=0; i<height; i++) {
            sourceBitmap.getPixels(rowPixels, 0, width, 0, i, width, 1);
            if(!Arrays.equals(emptyRow,rowPixels)) {
                smallY = i;
                break;
            }
        }

        // Scans upward and stops at smallY, so rows already known to be empty are not read again
        // and content in a single row ends where it starts.
        for(int i=height-1; i>=smallY; i--) {
            sourceBitmap.getPixels(rowPixels, 0, width, 0, i, width, 1);
            if(!Arrays.equals(emptyRow,rowPixels)) {
                largeY = i;
                break;
            }
        }

        for(int i=0; i<width; i++) {
            // A stride of 1 with a width of 1 reads a single column into colPixels, one entry per
            // row.
            sourceBitmap.getPixels(colPixels, 0, 1, i, 0, 1, height);
            if(!Arrays.equals(emptyCol,colPixels)) {
                smallX = i;
                break;
            }
        }

        for(int i=width-1; i>=smallX; i--) {
            sourceBitmap.getPixels(colPixels, 0, 1, i, 0, 1, height);
            if(!Arrays.equals(emptyCol,colPixels)) {
                largeX = i;
                break;
            }
        }

        int newWidth = largeX - smallX + 1;
        int newHeight= largeY - smallY + 1;

        return Bitmap.createBitmap( sourceBitmap, smallX, smallY, newWidth, newHeight);
    }

    /**
     * Centers src on a larger transparent canvas, with half of each delta on each side. An odd
     * delta gives a half-pixel offset; for example, 5 gives 2.5, which the filtering paint
     * smooths. A negative delta shrinks the canvas and crops both sides equally.
     */
    public Bitmap addPadding(Bitmap src, int deltaWidth, int deltaHeight) {
        int newWidth = src.getWidth() + deltaWidth;
        int newHeight = src.getHeight() + deltaHeight;

        Bitmap copy = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(copy);

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(src, (float)deltaWidth / 2, (float)deltaHeight / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return copy;
    }

    /**
     * Scales to 80% and pads back to the original size, so the shape keeps a transparent margin.
     * For example, 500x400 becomes 400x320, then gets 100x80 of padding, 50 and 40 per side. The
     * int cast truncates, so a width of 333 gives 266 plus 67 of padding.
     */
    public Bitmap scaleShape(Bitmap shapeBitmap) {
        int shapeOriginalWidth = shapeBitmap.getWidth();
        int shapeOriginalHeight = shapeBitmap.getHeight();
        int shapeWidth = (int) ((float)shapeOriginalWidth * 0.8);
        int shapeHeight = (int) ((float)shapeOriginalHeight * 0.8);
        Bitmap scaledShapeBitmap = Bitmap.createScaledBitmap(shapeBitmap, shapeWidth, shapeHeight, true);
        scaledShapeBitmap = addPadding(scaledShapeBitmap, (shapeOriginalWidth - shapeWidth), (shapeOriginalHeight - shapeHeight));

        return scaledShapeBitmap;
    }

    /**
     * Scales the shape to the view's width, keeping its aspect, then pads or crops its height to
     * the view's height. Bitmaps convert to RGBA Mats, so channels 0 to 2 are the colors; setting
     * them to 255 and subtracting from all-255 makes the color black and the alpha equal to 255
     * minus the alpha. An opaque shape pixel (alpha 255) becomes clear, and the area around it
     * (alpha 0) becomes opaque black.
     */
    public Bitmap buildPreviewBitmap(Bitmap inputBitmap, int size, int maxInputHeight) {
        Mat src;
        Mat dest = new Mat();

        int resizeWidth = size;
        int resizeHeight = (int) ((float) inputBitmap.getHeight() * ((float) resizeWidth / (float) inputBitmap.getWidth()));
        Bitmap resizeBitmap = Bitmap.createScaledBitmap(inputBitmap, resizeWidth, resizeHeight, true);

        int deltaHeight = maxInputHeight - resizeHeight;

        resizeBitmap = addPadding(resizeBitmap, 0, deltaHeight);
        src = new Mat();
        Utils.bitmapToMat(resizeBitmap, src);
        List<Mat> srcChannels = new ArrayList<>();
        Core.split(src, srcChannels);
        srcChannels.get(0).setTo(new Scalar(255));
        srcChannels.get(1).setTo(new Scalar(255));
        srcChannels.get(2).setTo(new Scalar(255));

        Core.merge(srcChannels, src);
        Mat alphaMat = new Mat(src.rows (), src.cols (), CvType.CV_8UC4, Scalar.all(255));
        Core.subtract(alphaMat, src, dest);

        Bitmap dstBitmap = Bitmap.createBitmap(dest.cols(), dest.rows (), Bitmap.Config.ARGB_4444);
        Utils.matToBitmap(dest, dstBitmap, true);

        return dstBitmap;
    }

    /**
     * Both bitmaps must have the same size, which composeBitmap ensures. With the mask's color
     * channels at 255, colors are copied everywhere. Alpha is copied only where the shape's alpha
     * is nonzero and stays 0 elsewhere, because copyTo zero-fills the newly allocated dstMat.
     * Partly transparent shape edges therefore keep the source's full alpha.
     */
    public Bitmap maskBitmap(Bitmap sourceBitmap, Bitmap alphaChannelBitmap) {
        Mat srcMat;
        Mat dstMat = new Mat();
        Mat channelsMat;

        srcMat = new Mat();
        channelsMat = new Mat();

        Utils.bitmapToMat(sourceBitmap, srcMat);
        Utils.bitmapToMat(alphaChannelBitmap, channelsMat);

        List<Mat> channels = new ArrayList<>();

        Core.split(channelsMat, channels);
        channels.get(0).setTo(new Scalar(255));
        channels.get(1).setTo(new Scalar(255));
        channels.get(2).setTo(new Scalar(255));

        Core.merge(channels, channelsMat);
        srcMat.copyTo(dstMat, channelsMat);
        Bitmap dstBitmap = Bitmap.createBitmap(dstMat.cols(), dstMat.rows (), Bitmap.Config.ARGB_4444);
        // Premultiplying turns alpha-0 pixels into all-zero ints, which is what trimTransparent
        // looks for.
        Utils.matToBitmap(dstMat, dstBitmap, true);

        return dstBitmap;
    }

    /**
     * Matches the capture's width to the shape, then pads the shorter one in height. For example,
     * a 1080x1440 capture with a 500x500 shape scales to 500x666 (1440*500/1080 = 666.67,
     * truncated). The shape then gets 166 rows of padding, 83 above and 83 below, before masking
     * and trimming.
     */
    public Bitmap composeBitmap(Bitmap captureBitmap, Bitmap shapeBitmap) {
        captureBitmap = toOpaqueBitmap(captureBitmap);

        int captureWidth = captureBitmap.getWidth();
        int captureHeight = captureBitmap.getHeight();
        int shapeWidth = shapeBitmap.getWidth();
        int shapeHeight = shapeBitmap.getHeight();

        int newCaptureWidth = shapeWidth;
        int newCaptureHeight = (int) ((float)captureHeight * ((float)newCaptureWidth / (float)captureWidth));
        Bitmap scaledCaptureBitmap = Bitmap.createScaledBitmap(captureBitmap, newCaptureWidth, newCaptureHeight, true);

        if (shapeHeight > newCaptureHeight) {
            scaledCaptureBitmap = addPadding(scaledCaptureBitmap, 0, shapeHeight - newCaptureHeight);
        } else if (shapeHeight < newCaptureHeight) {
            shapeBitmap = addPadding(shapeBitmap, 0, newCaptureHeight - shapeHeight);
        }

        Bitmap maskedBitmap = maskBitmap(scaledCaptureBitmap, shapeBitmap);
        return trimTransparent(maskedBitmap);
    }

    /**
     * Needs shapeImageView to be measured, because it uses the view's width and height as the
     * preview size.
     */
    public void updateShapePreview() {
        Bitmap shapePreviewBitmap = buildPreviewBitmap(shapeBitmap, shapeImageView.getWidth(), shapeImageView.getHeight());
        shapeImageView.setImageBitmap(shapePreviewBitmap);
    }

    /**
     * The listener removes itself, so the preview is built once, after the first layout, when the
     * size is known.
     */
    public void updatePreviewOnLayout() {
        // The preview needs the measured size of the shape view
        ViewTreeObserver observer = shapeImageView.getViewTreeObserver();

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                shapeImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateShapePreview();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studio_shapes);

        OpenCVLoader.initDebug();

        ImageViewButton backButton = findViewById(R.id.back);

        imageView = findViewById(R.id.image);
        shapeImageView = findViewById(R.id.shape_image);
        recyclerView = findViewById(R.id.itemsRecyclerView);

        // Set default shape
        shapeBitmap = scaleShape(BitmapFactory.decodeResource(getResources(),R.drawable.shape_circle));

        backButton.setOnClickListener((view)-> onBackClicked(view));

        String stickerPackIdentifier = getIntent().getExtras().getString("stickerPackId");
        stickerPack = StickerRepository.findStickerPackByIdentifier(realm,stickerPackIdentifier);

        String imagePath = getIntent().getStringExtra("image_path");

        try {
            originalBitmap = BitmapUtils.decodeSampledBitmap(imagePath);
            imageView.setImageBitmap(originalBitmap);

            updatePreviewOnLayout();

            nextButton = findViewById(R.id.next);
            nextButton.setOnClickListener((view)-> onNextClicked(view));

        }catch (Exception e) {
            Toast.makeText(this,getString(R.string.image_not_read), Toast.LENGTH_LONG).show();
            finish();
        }

        adapter = new StudioItemAdapter(this, StickerRepository.createShapeItems(), (studioItem -> onShapeSelected(studioItem)));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Non-premium users lose selectedItem. For premium users, selectedItem is reloaded after the
     * next layout so the preview uses the measured view size.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (!ViewUtils.isPremium()) {
            selectedItem =null;
        } else {
            shapeImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    shapeImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (selectedItem != null) {
                        loadShape(selectedItem);
                    }
                }
            });
        }
    }
}
