/*
 * Builds the smart-cut screen around a RemoveBackgroundViewModel. onCreate connects the view
 * model's live data to the screen and then asks it to load the picture named by the "image_path"
 * extra. When the preview arrives, showPicture puts a new EraseView in place and starts the magic
 * selection on a dedicated single-thread dispatcher. Mask and border updates are then pushed into
 * that EraseView, and the end of the processing run decides between showing the slider and showing
 * an alert. Next crops, squares and PNG-encodes the EraseView's result and sends it with the
 * sticker pack id.
 */
package io.dorrolor.stickery.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.spacemushrooms.stickery.R;

import app.binding.SmartCutActivityBinding;
import app.erase.EraseMode;
import app.erase.EraseView;
import app.purchase.BitmapCropper;
import app.purchase.BitmapResizer;
import app.purchase.BitmapUtils;
import app.purchase.DialogHelper;
import app.purchase.ImageLimits;
import app.purchase.ViewUtils;

import base.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

import org.opencv.android.OpenCVLoader;

import removebackground.RemoveBackgroundViewModel;

/**
 * Smart cut: the subject of the picture is separated from its background, the user refines the cut
 * with the erase and restore brushes (the border slider grows the removed part), and next hands the
 * cut picture to StudioCustomizeActivity.
 */
public class SmartCutActivity extends BaseActivity {

    private SmartCutActivityBinding binding;
    private RemoveBackgroundViewModel viewModel;
    /**
     * Wraps one worker thread as a coroutine dispatcher and hands it to launchMagicSelection, so
     * jobs on it run one at a time; it is closed in onDestroy.
     */
    private ExecutorCoroutineDispatcher inferenceThread;
    /**
     * Set only by showPicture; setMask, showGlass and onNextClicked expect it to be there, and
     * Next is kept disabled until it is.
     */
    private EraseView eraseView;
    private TextView eraseButton;
    private TextView restoreButton;
    private String stickerPackId;
    /**
     * True from launching the selection until the next processing=false, so only the end of that
     * run shows the slider or the failure alert; other processing changes only toggle the loading
     * view.
     */
    private boolean magicLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads OpenCV's native code into the process before any cut work can be started below.
        OpenCVLoader.initDebug();
        binding = DataBindingUtil.setContentView(this, R.layout.smart_cut_activity);
        viewModel = new ViewModelProvider(this).get(RemoveBackgroundViewModel.class);
        binding.setViewModel(viewModel);
        // Created per activity instance and shut down in onDestroy, so each screen owns exactly
        // one worker thread.
        inferenceThread = ExecutorsKt.from(Executors.newSingleThreadExecutor());

        stickerPackId = getIntent().getStringExtra("stickerPackId");

        binding.backButton.setOnClickListener(v -> finish());
        binding.nextButton.setOnClickListener(this::onNextClicked);
        // Next waits for the picture.
        ViewUtils.disableView(binding.nextButton);

        // The slider card is shown by onProcessingChanged after a successful cut, and the
        // magnifier by showGlass while a brush is down.
        binding.magicSeekbarCard.setVisibility(View.GONE);
        binding.freeHandPreviewView.setVisibility(View.GONE);
        // Positions 0 to 10; each change, from the user or not, is passed on with the seek bar to
        // magicSizeChanged.
        binding.magicSeekbar.setMax(10);
        binding.magicSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                viewModel.magicSizeChanged(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The buttons must exist before the mode observer below delivers, since onModeChanged sets
        // their alpha without checking for null.
        addModeButtons();

        viewModel.getPreviewBitmap().observe(this, this::showPicture);
        viewModel.getProcessing().observe(this, this::onProcessingChanged);
        // A plain magic mask is applied with offset 0; a null value is skipped, so the current
        // mask stays.
        viewModel.getMagicBitmap().observe(this, magic -> {
            if (magic != null) {
                setMask(magic, 0);
            }
        });
        // The border pair carries the mask first and its offset second.
        viewModel.getMagicBorder().observe(this, border -> {
            if (border != null) {
                setMask(border.getFirst(), border.getSecond());
            }
        });
        viewModel.getMode().observe(this, this::onModeChanged);

        // Called last so that every observer above is registered before the view model can publish
        // anything.
        viewModel.initFromFile(this, getIntent().getStringExtra("image_path"));
    }

    /** The erase and restore brushes, at the bottom right of the picture's area. */
    private void addModeButtons() {
        LinearLayout modes = new LinearLayout(this);
        eraseButton = createModeButton(R.string.smart_cut_erase, EraseMode.ERASE);
        restoreButton = createModeButton(R.string.smart_cut_restore, EraseMode.RESTORE);
        modes.addView(eraseButton);
        modes.addView(restoreButton);
        // ConstraintLayout params pin the row to the parent's bottom and end, so the container it
        // is added to has to be a ConstraintLayout.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        binding.backgroundRemoverView.addView(modes, params);
    }

    /**
     * The 12dp padding on each side enlarges the tap area. A click only tells the view model; the
     * buttons change look when getMode reports back through onModeChanged.
     */
    private TextView createModeButton(int text, EraseMode mode) {
        TextView button = new TextView(this);
        button.setText(text);
        int padding = ViewUtils.dpToPx(12);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(v -> viewModel.onModeClicked(mode));
        return button;
    }

    /**
     * The active mode's button is drawn at full alpha and the other at half. Before the first
     * picture there is no EraseView, and showPicture copies the current mode in later.
     */
    private void onModeChanged(EraseMode mode) {
        if (eraseView != null) {
            eraseView.setCurrentMode(mode);
        }
        eraseButton.setAlpha(mode == EraseMode.ERASE ? 1f : 0.5f);
        restoreButton.setAlpha(mode == EraseMode.RESTORE ? 1f : 0.5f);
    }

    /** Shows the picture in an EraseView at the size the view model cuts it at, then starts the cut. */
    private void showPicture(Bitmap picture) {
        // The layout size is computed with the same size limit the view model cuts at, so the
        // EraseView is laid out at exactly that width and height.
        Size size = BitmapResizer.Companion.calculateResizedSize(picture, ImageLimits.INSTANCE.maxSize(this));
        eraseView = new EraseView(this, picture);
        eraseView.setCurrentMode(viewModel.getMode().getValue());
        eraseView.setShowGlassCallback(show -> {
            showGlass(show);
            return Unit.INSTANCE;
        });
        // Clearing first means a second preview replaces the old EraseView and its strokes instead
        // of stacking a new view on top.
        binding.eraseViewLayout.removeAllViews();
        binding.eraseViewLayout.addView(eraseView, new LinearLayout.LayoutParams(size.getWidth(), size.getHeight()));
        ViewUtils.enableView(binding.nextButton);

        // Set before launching, so the processing=false that ends this run is recognised as the
        // end of the cut.
        magicLaunched = true;
        viewModel.launchMagicSelection(this, null, inferenceThread);
    }

    private void onProcessingChanged(boolean processing) {
        binding.magicLoadingView.setVisibility(processing ? View.VISIBLE : View.GONE);
        // For example, true shows the loading view; a later false with the flag set clears the
        // flag and then checks whether the view model produced a magic bitmap.
        if (!processing && magicLaunched) {
            magicLaunched = false;
            if (viewModel.getMagicBitmap().getValue() != null) {
                binding.magicSeekbarCard.setVisibility(View.VISIBLE);
            } else {
                // The picture stays on screen for the brushes.
                DialogHelper.showAlert(this, getString(R.string.smart_cut_failed));
            }
        }
    }

    /** Opaque pixels of the mask are removed from the picture. Strokes made before it are dropped with it. */
    private void setMask(Bitmap mask, int offset) {
        eraseView.setMask(mask, offset);
    }

    /** The magnifier shows the area under the finger while a brush is down. */
    private void showGlass(boolean show) {
        if (show) {
            // Only the first element of the pair returned for the glass is shown.
            binding.freeHandPreviewView.setImageBitmap(eraseView.getBitmapForGlassLayout().getFirst());
            binding.freeHandPreviewView.setVisibility(View.VISIBLE);
        } else {
            binding.freeHandPreviewView.setVisibility(View.GONE);
        }
    }

    private void onNextClicked(View view) {
        // Transparent margins are cropped away first, so the 512 square is filled by the subject
        // rather than by the empty border around it.
        Bitmap cut = BitmapCropper.INSTANCE.cropTransparentMargins(eraseView.getFinalBitmap());
        Bitmap squareBitmap = BitmapUtils.fitToSquare(cut, 512);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG keeps the transparency where the background was.
        squareBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        Intent intent = new Intent(this, StudioCustomizeActivity.class);
        intent.putExtra("stickerPackId", stickerPackId);
        // The encoded bytes travel inside the intent, together with the pack id received in
        // onCreate.
        intent.putExtra("stickerImageByteArray", stream.toByteArray());
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Shuts down the worker thread before the activity itself is torn down.
        inferenceThread.close();
        super.onDestroy();
    }
}
