/*
 * Shows the picked image and offers four ways on: skip straight to customizing, trace, pick a
 * shape, or smart cut. Every path passes the sticker pack id on to the next screen. Skip sends the
 * decoded bitmap as PNG bytes in the Intent. Trace and shape send the original file path. Smart
 * cut first writes the bitmap to a cache file on a worker thread and then sends that file's path.
 * The isBusy flag stops repeated smart-cut taps and is cleared each time the activity resumes.
 */
package io.dorrolor.stickery.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import base.BaseActivity;

import com.spacemushrooms.stickery.R;

import app.purchase.BitmapUtils;
import app.purchase.BitmapFileUtils;
import app.purchase.DialogHelper;
import app.purchase.ViewUtils;

import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.TypefacedTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class StudioMainActivity extends BaseActivity {

    ImageViewButton backButton;
    TypefacedTextView skipButton;
    LinearLayout traceOption;
    LinearLayout shapeOption;
    /**
     * Sampled bitmap decoded in onCreate; skip and smart cut read it, while trace and shape use
     * the file path instead.
     */
    Bitmap sourceBitmap;
    /**
     * Set on the first smart-cut tap so later taps do nothing until onPostResume clears it.
     */
    boolean isBusy = false;

    private void onBackClick(View view) {
        finish();
    }

    /**
     * The image travels as a PNG byte array in the Intent extras. PNG is lossless, so the quality
     * argument of 100 has no effect.
     */
    private void onSkipClicked(String stickerPackIdentifier, View view) {
        if (sourceBitmap != null) {

            Bitmap squareBitmap = BitmapUtils.fitToSquare(sourceBitmap, 512);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            squareBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            Intent intent = new Intent(this,StudioCustomizeActivity.class);
            intent.putExtra("stickerImageByteArray",byteArray);
            intent.putExtra("stickerPackId",stickerPackIdentifier);
            startActivity(intent);
        } else {
            DialogHelper.showAlert(this, getString(R.string.image_not_read));
        }
    }

    /**
     * The trace and shape screens get the original file path, not the sampled bitmap held here.
     */
    private void openTraceEditor(String imagePath,String stickerPackIdentifier, View view) {
        Intent intent = new Intent(this, EditorDrawPathActivity.class);
        intent.putExtra("image_path",imagePath);
        intent.putExtra("stickerPackId", stickerPackIdentifier);
        startActivity(intent);
    }

    private void openShapeEditor(String imagePath,String stickerPackIdentifier, View view) {
        Intent intent = new Intent(this, StudioShapesActivity.class);
        intent.putExtra("image_path",imagePath);
        intent.putExtra("stickerPackId",stickerPackIdentifier);
        startActivity(intent);
    }

    /**
     * Runs on the worker thread started by onSmartCutClicked. The fixed file name means each run
     * overwrites the last one. The path is joined with no separator, so getCacheDirPath must
     * return a path ending in one for the file to land inside the cache directory.
     */
    private void cropWithSmartCut(String stickerPackIdentifier) {
        Intent intent = new Intent(this, SmartCutActivity.class);

        File tmpImageFile = new File(BitmapFileUtils.INSTANCE.getCacheDirPath(StudioMainActivity.this) + "bitmap_for_magic.png");
        BitmapFileUtils.INSTANCE.saveBitmapAsPng(StudioMainActivity.this, sourceBitmap, tmpImageFile);
        String imagePath = tmpImageFile.getPath();

        intent.putExtra("image_path",imagePath);
        intent.putExtra("stickerPackId",stickerPackIdentifier);
        // Closes the loading dialog opened in onSmartCutClicked before the next screen starts.
        DialogHelper.dismissLoading();
        startActivity(intent);
    }

    private void onSmartCutClicked(String stickerPackIdentifier, View view) {
        if(!isBusy) {
            isBusy = true;
            DialogHelper.showLoadingDialog(this, getResources().getString(R.string.cropping), true);

            // Writing the file happens off the main thread, so the loading dialog stays
            // responsive.
            Runnable runnable = () -> cropWithSmartCut(stickerPackIdentifier);
            new Thread(runnable).start();
        }
    }

    private void hideHintDialog(View view) {
        View hintDialog = findViewById(R.id.activityStudioMainHintDialogView);
        hintDialog.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studio_main);

        // Sits outside the try block, so the launching Intent must carry extras with the pack id.
        String stickerPackIdentifier = getIntent().getExtras().getString("stickerPackId");

        ImageView imageView= findViewById(R.id.image);
        String imagePath = getIntent().getStringExtra("image_path");

        View hintDialogCloseButton = findViewById(R.id.studioMainCloseHintView);
        hintDialogCloseButton.setOnClickListener((view)-> hideHintDialog(view));

        // Listeners are attached only after decoding succeeds. Any failure here shows a toast and
        // closes the screen.
        try {
            sourceBitmap = BitmapUtils.decodeSampledBitmap(imagePath);
            imageView.setImageBitmap(sourceBitmap);

            backButton = findViewById(R.id.back);
            backButton.setOnClickListener((view)-> onBackClick(view));

            skipButton = findViewById(R.id.skip);
            skipButton.setOnClickListener((view)-> onSkipClicked(stickerPackIdentifier,view));

            traceOption = findViewById(R.id.trim_option_trace);
            shapeOption = findViewById(R.id.trim_option_shape);
            traceOption.setOnClickListener((view)-> openTraceEditor(imagePath,stickerPackIdentifier,view));
            shapeOption.setOnClickListener((view)-> openShapeEditor(imagePath,stickerPackIdentifier,view));

            View smartCutOption = findViewById(R.id.trim_option_smartCut);
            smartCutOption.setOnClickListener((view)-> onSmartCutClicked(stickerPackIdentifier, view));

        }catch (Exception e) {
            Toast.makeText(this,getString(R.string.image_not_read), Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * Clears isBusy on return from the smart-cut screen, so the option works again.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        isBusy = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewUtils.isPremium();
    }
}
