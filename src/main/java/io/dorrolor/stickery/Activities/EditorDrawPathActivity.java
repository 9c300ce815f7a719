/*
 * Lets the user draw a shape over a picked image and passes the cut-out to
 * StudioCustomizeActivity. onCreate reads the pack identifier and image path from the intent,
 * decodes the image into a ClayView, and wires the reset, invert and next controls. The view's
 * shape callbacks enable and disable next. On next, the exported bitmap is fitted to a 512 square,
 * PNG-encoded and sent as a byte array together with the pack identifier. If decoding or setup
 * throws, a toast is shown and the activity closes.
 */
package io.dorrolor.stickery.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.spacemushrooms.stickery.R;

import base.BaseActivity;

import app.erase.ClayEditorHelper;
import app.purchase.BitmapUtils;
import app.purchase.DialogHelper;
import app.purchase.ViewUtils;

import data.StickerRepository;

import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Views.ClayView.view.ClayView;
import io.dorrolor.stickery.Views.ClayView.view.ClayListener;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.TypefacedTextView;

import java.io.ByteArrayOutputStream;

public class EditorDrawPathActivity extends BaseActivity {

    ImageViewButton backButton;
    TypefacedTextView nextButton;
    StickerPack stickerPack;
    Bitmap image;

    /**
     * Created only after the view and its listeners are set up, then attached to that same
     * ClayView.
     */
    ClayEditorHelper clayHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_draw);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this::onBackClicked);

        // The identifier is forwarded unchanged to the next screen. This read sits outside the try
        // block below, so it is not covered by the toast-and-finish path.
        String packId = this.getIntent().getExtras().getString("stickerPackId", null);
        stickerPack = StickerRepository.findStickerPackByIdentifier(realm, packId);

        String imagePath = getIntent().getStringExtra("image_path");

        try {
            // Any exception from here to the end of the try block, not only a failed decode, ends
            // the activity with the image_not_read toast.
            image = BitmapUtils.decodeSampledBitmap(imagePath);

            nextButton = findViewById(R.id.next);
            // Next starts disabled and becomes usable only once the view reports a ready shape.
            ViewUtils.disableView(nextButton);

            final ClayView clayView = findViewById(R.id.clayView);
            clayView.setImageBitmap(image);
            // "Next" is only available while a shape is drawn
            clayView.setClayListener(new ClayListener() {
                @Override
                public void onShapeReady() { ViewUtils.enableView(nextButton); }
                @Override
                public void onShapeCleared() { ViewUtils.disableView(nextButton); }
            });

            nextButton.setOnClickListener(v -> onNextClicked(clayView, v));

            findViewById(R.id.reset).setOnClickListener((v) -> resetClay(clayView, v));
            findViewById(R.id.invert).setOnClickListener((v) -> invertClay(clayView, v));

            clayHelper = new ClayEditorHelper(this);
            clayHelper.attach(clayView);

        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.image_not_read), Toast.LENGTH_LONG).show();
            this.finish();
        }


    }



    private static void resetClay(ClayView clayView, View v) {
        clayView.reset();
    }

    private static void invertClay(ClayView clayView, View v) {
        clayView.invert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewUtils.isPremium();
    }

    private void onBackClicked(View view) {
        this.finish();
    }

    private void onNextClicked(ClayView clayView, View view) {
        // A null export is reported with the same image_not_read message that a decode failure
        // uses.
        Bitmap bitmap = clayView.exportBitmap(true);
        if (bitmap != null) {
            bitmap = BitmapUtils.fitToSquare(bitmap, 512);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG keeps any transparency around the drawn shape. Because PNG is lossless, the
            // quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            Intent intent = new Intent(this, StudioCustomizeActivity.class);
            intent.putExtra("stickerPackId", stickerPack.identifier);
            // The whole encoded image travels inside the intent as bytes, not as a file path.
            intent.putExtra("stickerImageByteArray", byteArray);
            startActivity(intent);

        } else {
            DialogHelper.showAlert(this, getString(R.string.image_not_read));
        }


    }




}
