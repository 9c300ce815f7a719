/*
 * Builds a sticker from an image passed in the launching intent, lets the user decorate it, and
 * saves it into a Realm-backed sticker pack. The image is given an outline with OpenCV on a worker
 * thread: filteredBitmap goes through splitChannels, createLayers and mergeLayers into
 * renderedBitmap. showRenderedImage then puts that bitmap on the UI thread into a PhotoEditorView,
 * where text, emoji and bitmaps are layered on top. Item pickers share one horizontal list and one
 * applyItem step that records the chosen items. The bottom submenus slide in and out, and each
 * keeps its open state in its view tag. On save, free users who used pro content are shown a
 * paywall; otherwise the flattened image is written as a 512 square WebP and the pack detail
 * screen opens.
 */
package io.dorrolor.stickery.Activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.spacemushrooms.stickery.R;

import app.stickers.ui.StudioItemAdapter;

import app.ui.AddTextDialogFragment;
import app.ui.OrnamentsDialogFragment;

import app.purchase.BitmapUtils;
import app.purchase.DialogHelper;
import app.purchase.ImageFiles;
import app.purchase.ProItemsUtils;
import app.purchase.ViewUtils;

import base.BaseActivity;

import data.StickerRepository;

import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Models.StudioItem;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.LinearLayoutButton;
import io.dorrolor.stickery.Views.MagicTextView;
import io.dorrolor.stickery.Views.PhotoEditorView.PhotoEditorView;
import io.dorrolor.stickery.Views.PhotoEditorView.PhotoEditorListener;
import io.dorrolor.stickery.Views.PhotoEditorView.BitmapLoadCallback;
import io.dorrolor.stickery.Views.PhotoEditorView.PhotoEditor;
import io.dorrolor.stickery.Views.PhotoEditorView.EditableType;
import io.dorrolor.stickery.WhatsApp.StickerContentProvider;
import io.realm.RealmList;

import org.opencv.core.Size;
import org.opencv.core.Scalar;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import paywall.ProDialogProvider;

import filters.ImageFilterBuilder;

/**
 * Implements the editor listener to follow what is selected on the canvas, and the ornament
 * listener to take emoji or bitmaps from the tool dialog.
 */
public class StudioCustomizeActivity extends BaseActivity implements PhotoEditorListener, OrnamentsDialogFragment.OrnamentListener {

    private PhotoEditor photoEditor;
    private PhotoEditorView photoEditorView;
    StickerPack stickerPack;
    LinearLayout textOptionsMenu;
    LinearLayout collectionMenu;
    LinearLayout borderOptionsMenu;
    LinearLayoutButton selectBorderWidthButton;
    LinearLayoutButton selectBorderColorButton;
    LinearLayoutButton changeTextButton;
    LinearLayoutButton selectColorButton;
    LinearLayoutButton selectFontButton;
    LinearLayoutButton selectBorderButton;
    /**
     * Filled by splitChannels and read by createLayers: the RGBA image and a white copy of it that
     * keeps the same alpha.
     */
    Mat originalMat;
    Mat opaqueMat;
    /**
     * RGB components, each 0 to 255, of the outline colour; white until applyStickerColor replaces
     * it.
     */
    int[] borderColor = {0xff, 0xff, 0xff};

    int defaultBorderWidth = 8;
    /**
     * Width of the outline now on screen; only showRenderedImage changes it, and only for a
     * non-negative request.
     */
    int borderWidth = defaultBorderWidth;

    OrnamentsDialogFragment toolMenuDialog;
    RecyclerView itemsRecyclerView;
    /**
     * originalBitmap is decoded once from the intent, filteredBitmap is that image after the
     * chosen filter and is the input of every render, and renderedBitmap is the last render
     * result.
     */
    Bitmap renderedBitmap;
    Bitmap originalBitmap;
    Bitmap filteredBitmap;
    StudioItemAdapter itemsAdapter;

    /**
     * Set when a text element is selected or tapped, and cleared on deselect. While it is
     * non-null, picked items style that text instead of the whole sticker.
     */
    private MagicTextView activeTextView = null;
    private View selectedView = null;

    boolean submenuOpen = false;

    /**
     * Items applied to the sticker itself, one per kind through addOrReplaceItem; onSaveClicked
     * checks them for pro content.
     */
    private ArrayList<StudioItem> usedProItems = new ArrayList<StudioItem>();
    private boolean proShapeUsed = false;

    /**
     * The guard stops the same dialog fragment instance from being added a second time when the
     * button is tapped again.
     */
    private void openToolMenu(View view){
        clearSelection();
        if(!toolMenuDialog.isAdded() && !toolMenuDialog.isVisible()){
            toolMenuDialog.show(getSupportFragmentManager(), toolMenuDialog.getTag());
        }
    }

    /**
     * Runs on the UI thread after a render. The editor is built on the first call only, so
     * photoEditor stays null until the first render finishes.
     */
    private void showRenderedImage(int newBorderWidth) {
        this.photoEditorView.getSource().setImageBitmap(this.renderedBitmap);
        DialogHelper.dismissLoading();

        if(photoEditor == null){
            photoEditor = new PhotoEditor.Builder(this, photoEditorView)
                    .setZoomEnabled(true)
                    .build();

            photoEditor.setOnPhotoEditorListener(this);
        }

        // Negative values are requests that keep the current width, so they are not stored here.
        if(newBorderWidth >= 0){
            borderWidth = newBorderWidth;
        }

        DialogHelper.dismissLoading();
    }

    /**
     * Resolves the width to draw. A non-negative value is used as given. -1 (colour change)
     * revives the default when there is no outline, so with borderWidth 0 the new colour is drawn
     * at width 8. Any other negative value, such as -2 from a filter, keeps the current width, 0
     * included. Kernel 9 is the median blur aperture.
     */
    private void renderSticker(int newBorderWidth){
        int result = borderWidth;

        if(newBorderWidth >= 0){
            result = newBorderWidth;
        }
        else if(newBorderWidth == -1 && result == 0){
            result = defaultBorderWidth;
        }

        renderedBitmap = buildStickerBitmap(
                borderColor, result, 9, 512, 512
        );

        // The render runs on a worker thread, so the bitmap is handed to the UI thread before it
        // touches views.
        runOnUiThread(() -> showRenderedImage(newBorderWidth));
    }

    /**
     * Called on every animation frame to move the submenu by its bottom margin. The parent must be
     * a RelativeLayout for the cast to work. The tag is set on the first frame, so animateSubmenu
     * sees the new state at once.
     */
    private static void applySubmenuAnimation(View submenu, boolean isOpen, ValueAnimator animation) {
        float val = (float) animation.getAnimatedValue();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) submenu.getLayoutParams();

        lp.bottomMargin = (int) val;
        submenu.setLayoutParams(lp);
        submenu.setTag(isOpen ? "true" : "false" );
    }

    /**
     * Flattens the editor content in the background and stores it as a new sticker. The error path
     * only closes the loading dialog and stays on the screen.
     */
    private void saveSticker(){
        final String stickerId = ViewUtils.generateId();

        DialogHelper.showLoadingDialog(this, "", true);
        photoEditor.getBitmapAsync(new BitmapLoadCallback() {
            @Override
            public void onError(Exception e) {
                DialogHelper.dismissLoading();
            }

            @Override
            public void onSuccess(Bitmap resultBitmap) {
                // Every stored sticker is a 512 by 512 square, whatever size the editor gives
                // back.
                final Bitmap fitBitmap = BitmapUtils.fitToSquare(resultBitmap, 512);
                photoEditorView.getSource().setImageBitmap(fitBitmap);

                // The WebP file is written before the Realm transaction, so the record only refers
                // to a file that has already been saved.
                ImageFiles.saveStickerWebp(fitBitmap, stickerPack.identifier, stickerId);
                realm.beginTransaction();
                RealmList<String> emojis = new RealmList<>();
                // Each new sticker gets this single default emoji.
                emojis.add("\ud83d\ude01");
                Sticker sticker = realm.createObject(Sticker.class);
                sticker.emojis = emojis;
                sticker.imageFileName = stickerId + ".webp";
                sticker.sticker_pack_id = stickerPack.identifier;
                stickerPack.stickers.add(sticker);

                // The first sticker in a pack also becomes its tray icon: a thumbnail is written
                // and both file names are stored on the pack.
                if(stickerPack.stickers.size() == 1){
                    sticker.is_tray_icon = Boolean.TRUE;
                    String thumbFileName = stickerId + "-tray.png";
                    String hqThumbFileName = stickerId + "-hq-tray.png";

                    ImageFiles.saveThumbnail(
                            fitBitmap,
                            stickerPack.identifier,
                            thumbFileName
                    );

                    ImageFiles.saveStickerWebp(
                            fitBitmap,
                            stickerPack.identifier,
                            hqThumbFileName
                    );

                    stickerPack.trayImageFile = thumbFileName;
                    stickerPack.hqTrayImageFile = hqThumbFileName;
                }

                // The data version is raised inside the same transaction so the content provider
                // sees the change.
                stickerPack.updateDataVersion();
                realm.commitTransaction();

                ViewUtils.setIntPref("done_stickers", ViewUtils.getIntPref("done_stickers") + 1);

                StickerContentProvider.notifyPackChanged(stickerPack);

                DialogHelper.dismissLoading();

                // CLEAR_TOP plus finish returns to the pack detail screen and removes this editor
                // from the back stack.
                Intent intent = new Intent(StudioCustomizeActivity.this, DetailPackActivity.class);
                intent.putExtra("stickerPackId", stickerPack.identifier);
                intent.putExtra("stickerCreatedFromFreeUser", ViewUtils.isFree());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Shows the loading dialog and starts a new thread for each call. The dialog is closed in
     * showRenderedImage once the render is done.
     */
    private void renderInBackground(final int newBorderWidth){
        DialogHelper.showLoadingDialog(this, "", true);
        Runnable r = () -> renderSticker(newBorderWidth);
        (new Thread(r)).start();
    }

    /**
     * Utils.bitmapToMat gives a four-channel RGBA Mat, so channels 0 to 2 are colour and channel 3
     * is the alpha kept in opaqueMat.
     */
    private void splitChannels(Bitmap bitmap) {
        originalMat = new Mat();
        opaqueMat  = new Mat();

        Utils.bitmapToMat(bitmap, originalMat);

        // white copy of the image that keeps its alpha channel
        List<Mat> layers = new ArrayList<>();
        Core.split(originalMat, layers);
        layers.get(0).setTo(new Scalar(0xff));
        layers.get(1).setTo(new Scalar(0xff));
        layers.get(2).setTo(new Scalar(0xff));
        Core.merge(layers, opaqueMat);
    }

    /**
     * Does nothing when the tag already matches the requested state, so repeated hide calls do not
     * restart the animation. submenu.getTag() must not be null. The view slides between -90 dp
     * (hidden) and 0 (shown) in 150 ms.
     */
    private void animateSubmenu(boolean show, View submenu){

        boolean isOpen = submenu.getTag().equals(show ? "true" : "false");
        if(isOpen){
            return;
        }

        submenuOpen = show;
        ValueAnimator animation = !show ? ValueAnimator.ofFloat(0, ViewUtils.dpToPx(-90.0F))
                : ValueAnimator.ofFloat(ViewUtils.dpToPx(-90.0F), 0);
        animation.addUpdateListener(animator -> applySubmenuAnimation(submenu, show, animator));

        animation.setDuration(150);
        animation.start();
    }

    /**
     * Splits filteredBitmap again on every call, so the mats always follow the current filter. The
     * parameters shadow the fields of the same name.
     */
    private Bitmap buildStickerBitmap(int[] borderColor, int borderWidth, int kernel, int w, int h) {

        splitChannels(filteredBitmap);
        ArrayList<Mat> layers = createLayers(
                borderColor, borderWidth, kernel
        );
        return mergeLayers(layers, w, h);
    }

    /**
     * With a text element active, the item only styles that text. Otherwise it replaces any
     * earlier item of its kind in usedProItems. Always returns true, so every caller continues.
     */
    private boolean applyItem(StudioItem item) {
        if(activeTextView != null){
            activeTextView.setStudioItem(item);
        }
        else{
            usedProItems = ProItemsUtils.INSTANCE.addOrReplaceItem(usedProItems, item);
        }

        if(item.isPro){
            ViewUtils.isPremium();
        }

        return true;
    }

    /**
     * Draws the layers in list order, later ones on top, onto a canvas sized by the first layer.
     * The result is then scaled to width by height, so a non-square layer is stretched to 512 by
     * 512. createLayers always returns at least one layer, so dst is set before it is scaled.
     */
    private Bitmap mergeLayers(ArrayList<Mat> layers, int width, int height) {
        Bitmap dst = null;
        Canvas canvas = null;
        for (Mat layer : layers) {
            Bitmap layerImage = Bitmap.createBitmap(layer.cols(), layer.rows(), Bitmap.Config.ARGB_4444);
            Utils.matToBitmap(layer, layerImage, true);
            if (dst == null) {
                dst = Bitmap.createBitmap(layerImage.getWidth(), layerImage.getHeight(), layerImage.getConfig());
                canvas = new Canvas(dst);
            }
            canvas.drawBitmap(layerImage, 0, 0, null);
        }

        //resize
        return Bitmap.createScaledBitmap(dst, width, height, true);
    }

    /**
     * Width 0 returns only a copy of the image, with no outline. Otherwise it returns three
     * layers: the outline, the blurred image, and the image shrunk by a few pixels.
     */
    private ArrayList<Mat> createLayers(int[] borderColor, int borderWidth, int blurAmount) {
        ArrayList<Mat> layers = new ArrayList<>();

        Mat paddedImageMat = new Mat();
        Mat borderMat = new Mat();

        if(borderWidth == 0){
            layers.add(originalMat.clone());
        }
        else{
            // Three pixels more than the width, so the grown outline still fits. Width 8 gives 11
            // transparent pixels on each side, because the constant border is zero, which is fully
            // transparent.
            int padding = borderWidth + 3;

            Core.copyMakeBorder(originalMat, paddedImageMat, padding, padding, padding, padding, Core.BORDER_CONSTANT);
            Core.copyMakeBorder(opaqueMat, borderMat, padding, padding, padding, padding, Core.BORDER_CONSTANT);
            //Make edges
            Mat shadowMat = borderMat.clone();

            // An ellipse the size of the width grows the white silhouette by about half the width
            // on each side. That grown shape is the outline.
            Imgproc.dilate(
                    borderMat,
                    borderMat,
                    Imgproc.getStructuringElement(
                            Imgproc.MORPH_ELLIPSE,
                            new Size(borderWidth, borderWidth)
                    )
            );
            // Only the colour channels are overwritten, so the outline keeps the grown alpha and
            // takes the chosen colour.
            List<Mat> channels = new ArrayList<>();
            Core.split(borderMat, channels);
            channels.get(0).setTo(new Scalar(borderColor[0]));
            channels.get(1).setTo(new Scalar(borderColor[1]));
            channels.get(2).setTo(new Scalar(borderColor[2]));
            Core.merge(channels, borderMat);

            // A 5 by 5 ellipse pulls the silhouette inward by about two pixels.
            Imgproc.erode(
                    shadowMat,
                    shadowMat,
                    Imgproc.getStructuringElement(
                            Imgproc.MORPH_ELLIPSE,
                            new Size(5, 5)
                    )
            );

            Mat finalShadow = new Mat();
            // The copy is taken before the median blur below, so this layer keeps sharp pixels.
            // Drawn last, it covers the inside of the blurred image and leaves the blur only on
            // the rim.
            paddedImageMat.copyTo(finalShadow, shadowMat);
            Imgproc.medianBlur(borderMat, borderMat, blurAmount);
            Imgproc.medianBlur(paddedImageMat, paddedImageMat, blurAmount);
            layers.add(borderMat);
            layers.add(paddedImageMat);
            layers.add(finalShadow);
        }

        return layers;
    }

    /**
     * Builds a new adapter for each list, so the list always shows the items and listener of the
     * last picker opened, and then slides in the collection submenu.
     */
    private void showItemList(ArrayList<StudioItem> itemsToShow, StudioItemAdapter.StudioItemListener listener) {
        itemsAdapter = new StudioItemAdapter(StudioCustomizeActivity.this, itemsToShow, listener);

        LinearLayoutManager manager = new LinearLayoutManager(StudioCustomizeActivity.this, LinearLayoutManager.HORIZONTAL, false);
        itemsRecyclerView.setLayoutManager(manager);
        itemsRecyclerView.setAdapter(itemsAdapter);

        animateSubmenu(true, collectionMenu);
    }

    /**
     * Calls the superclass directly, skipping this class's confirmation dialog.
     */
    private void confirmLeave(View view){
        super.onBackPressed();
    }

    private void onBackClicked(View view){
        onBackPressed();
    }

    /**
     * Passes the default width rather than a negative request, so the first render records
     * borderWidth as 8.
     */
    private void renderDefault(){
        renderInBackground(defaultBorderWidth);
    }
    /**
     * Works on selectedView, which a selection or tap sets. It is null after a deselect.
     */
    private void updateText(String text){
        photoEditor.setText(selectedView, text);
    }

    /**
     * Expects activeTextView to be set; the button is in the text submenu, which only opens after
     * a text element is selected.
     */
    private void editText(View v){
        AddTextDialogFragment.showWithText(this, activeTextView.getText().toString()).setListener(txt -> updateText(txt));
    }

    private void applyTextColor(StudioItem item){
        boolean applied = applyItem(item);
        if(applied && activeTextView != null) {
            if(item.color != null) {
                activeTextView.setTextColor(Color.parseColor(item.color));
            }
            else{
                // A null colour maps to fully transparent white, which hides the text fill.
                activeTextView.setTextColor(Color.parseColor("#00FFFFFF"));
            }
        }
    }

    private void showTextColorItems(View v){
        showItemList(StickerRepository.createTextColorItems(), this::applyTextColor);
    }

    /**
     * A colour gives a 3 px stroke. A null colour turns the stroke off by setting width 0, and
     * invalidate redraws the view.
     */
    private void applyBorderColor(StudioItem item) {
        boolean applied = applyItem(item);
        if(applied && activeTextView != null) {
            if(item.color != null) {
                activeTextView.setStroke(3 , Color.parseColor(item.color));
            }
            else{
                activeTextView.setStroke(0 , Color.parseColor("#00FFFFFF"));
            }
            activeTextView.invalidate();
        }
    }

    /**
     * Uses the same colour list as the text fill.
     */
    private void showBorderColorItems(View v){
        showItemList(StickerRepository.createTextColorItems(), this::applyBorderColor);
    }

    private void applyFont(StudioItem item){
        boolean applied = applyItem(item);
        if(applied && activeTextView != null) {
            activeTextView.setCustomTypeFace(item.font);
        }
    }
    private void showFontItems(View v){
        showItemList(StickerRepository.createFontItems(), this::applyFont);
    }

    /**
     * Renders again only when the width changes. With 8 on screen, picking 8 does nothing; picking
     * 0 renders with no outline and stores 0.
     */
    private void applyBorderWidth(StudioItem item){
        clearSelection();
        boolean applied = applyItem(item);
        if(applied && borderWidth != item.width){
            renderInBackground(item.width);
        }
    }
    private void showBorderWidthItems(View v){
        showItemList(StickerRepository.createBorderItems(), this::applyBorderWidth);
    }

    private void addText(String text){
        photoEditor.addText(text, Color.parseColor("#ffffff"));
    }

    /**
     * The outline colour is stored before rendering, because renderSticker reads the borderColor
     * field. -1 keeps the width, or brings back the default when it is 0.
     */
    private void applyStickerColor(StudioItem item){
        clearSelection();
        boolean applied = applyItem(item);
        if(applied){
            borderColor = ViewUtils.parseColorComponents(item.color);
            renderInBackground(-1);
        }
    }
    private void showStickerColorItems(View v){
        showItemList(StickerRepository.createColorItems(), this::applyStickerColor);
    }

    /**
     * A filter is always applied to originalBitmap, so filters never stack. A null filter restores
     * the plain image. -2 keeps the current width, 0 included.
     */
    private void applyImageFilter(StudioItem item){
        clearSelection();
        boolean applied = applyItem(item);
        if(applied){
            if(item.imageFilter != null){
                ImageFilterBuilder builder = new ImageFilterBuilder(this);
                builder.setBitmap(originalBitmap);
                builder.setFilter(item.imageFilter);
                filteredBitmap = builder.build();
                renderInBackground(-2);
            }
            else{
                filteredBitmap = originalBitmap;
                renderInBackground(-2);
            }
        }
    }

    private void showFilterItems(View view){
        showItemList(StickerRepository.createFilterItems(), this::applyImageFilter);
    }

    private void showAddTextDialog(View view){
        clearSelection();
        AddTextDialogFragment.show(this).setListener( text -> addText(text));
    }

    /**
     * Does nothing until the first render has produced renderedBitmap.
     */
    private void onSaveClicked(View view){
        Log.d("StudioCustomzeActivity", "Tap on save");
        if(renderedBitmap != null){
            boolean isPremiumUser = true;
            // A free user may still save when no added view is pro, no applied item is pro, and
            // the intent did not report a pro shape. Any one of these shows the paywall instead.
            if(ViewUtils.isFree()) {
                Log.d("StudioCustomzeActivity", "Not premium...");
                isPremiumUser = false;
                ProItemsUtils proItems = ProItemsUtils.INSTANCE;
                if (!(proItems.containsProView(photoEditor.addedViews) ||
                        proItems.hasProItems(usedProItems) ||
                        proShapeUsed)) {
                    isPremiumUser = true;
                }
            }

            if(isPremiumUser){
                Log.d("StudioCustomzeActivity", "User has Premium");
                saveSticker();
            }
            else{
                Log.d("StudioCustomzeActivity", "Some pro item found, showing paywall");
                ProDialogProvider.INSTANCE.getDialog().show(getSupportFragmentManager(), "ProRequiredDialog");
            }
        }
    }

    private void showBorderOptions(View v){
        animateSubmenu(true, borderOptionsMenu);
    }
    private void hideBorderOptions(View v){
        animateSubmenu(false, borderOptionsMenu);
    }
    /**
     * Also clears the selection, so later picks apply to the sticker rather than to the text that
     * was last selected.
     */
    private void hideTextOptions(View v){
        animateSubmenu(false, textOptionsMenu);
        clearSelection();
    }

    private void hideCollection(View v){
        animateSubmenu(false, collectionMenu);
    }


    /**
     * The intent must carry a stickerPackId and a stickerImageByteArray. The byte array is
     * dereferenced without a check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studio_customize);

        toolMenuDialog = new OrnamentsDialogFragment();
        toolMenuDialog.setListener(this);

        ImageViewButton back = findViewById(R.id.back);

        photoEditorView = findViewById(R.id.photoEditorView);
        itemsRecyclerView  = findViewById(R.id.itemsRecyclerView);

        borderOptionsMenu    = findViewById(R.id.submenu_border_options);
        textOptionsMenu      = findViewById(R.id.submenu_text_options);
        collectionMenu       = findViewById(R.id.submenu_collection);

        LinearLayoutButton openFilterMenuButton               = findViewById(R.id.open_filter_options);
        LinearLayoutButton openToolMenuButton                 = findViewById(R.id.open_ornaments_options);
        LinearLayoutButton openBorderOptionsButton   = findViewById(R.id.open_border_options);
        LinearLayoutButton closeBorderOptionsButton  = findViewById(R.id.close_border_options);
        LinearLayoutButton addTextButton             = findViewById(R.id.add_text_option);
        LinearLayoutButton closeTextOptionsButton    = findViewById(R.id.close_text_options);
        LinearLayoutButton closeSubmenuButton        = findViewById(R.id.close_submenu);

        selectBorderWidthButton = findViewById(R.id.select_border_width);
        selectBorderColorButton = findViewById(R.id.select_border_color);
        changeTextButton   = findViewById(R.id.change_text);
        selectFontButton   = findViewById(R.id.select_font);
        selectBorderButton = findViewById(R.id.select_border);
        selectColorButton  = findViewById(R.id.select_color);

        back.setOnClickListener(this::onBackClicked);

        Bundle extras = getIntent().getExtras();
        final String identifier = extras.getString("stickerPackId");
        stickerPack  = StickerRepository.findStickerPackByIdentifier(realm, identifier);

        byte[] imageByteArray = getIntent().getByteArrayExtra("stickerImageByteArray");
        originalBitmap       = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
        filteredBitmap = originalBitmap;

        proShapeUsed         = getIntent().getExtras().getBoolean("proShapeUsed", false);

        // Loads the native OpenCV library before the render thread creates any Mat.
        org.opencv.android.OpenCVLoader.initDebug();

        DialogHelper.showLoadingDialog(this, "", true);
        // The first render starts before the listeners are attached. clearSelection and the text
        // actions rely on photoEditor, which exists only once that render is shown.
        Runnable r = this::renderDefault;
        (new Thread(r)).start();

        addTextButton.setOnClickListener(this::showAddTextDialog);

        findViewById(R.id.save).setOnClickListener(this::onSaveClicked);

        openBorderOptionsButton.setOnClickListener(this::showBorderOptions);
        closeBorderOptionsButton.setOnClickListener(this::hideBorderOptions);//only border
        closeTextOptionsButton.setOnClickListener(this::hideTextOptions); //only text
        closeSubmenuButton.setOnClickListener(this::hideCollection); //only Collection

        openToolMenuButton.setOnClickListener(this::openToolMenu);
        changeTextButton.setOnClickListener(this::editText);                     //only text
        selectColorButton.setOnClickListener(this::showTextColorItems);          //only text
        selectBorderButton.setOnClickListener(this::showBorderColorItems);       //only text
        selectFontButton.setOnClickListener(this::showFontItems);                //only text

        selectBorderWidthButton.setOnClickListener(this::showBorderWidthItems);  //only border
        selectBorderColorButton.setOnClickListener(this::showStickerColorItems);

        openFilterMenuButton.setOnClickListener(this::showFilterItems);
        updatePremiumIcons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the current item list on return to the screen.
        if(itemsAdapter != null) {
            itemsAdapter.notifyDataSetChanged();
        }
        ViewUtils.isPremium();
    }

    /**
     * Premium users lose the two pro badges. The general premium icon is hidden in every case.
     */
    public void updatePremiumIcons(){
        if(ViewUtils.isPremium()){
            findViewById(R.id.premium_icon_add_text_option).setVisibility(View.GONE);
            findViewById(R.id.premium_icon_open_ornaments_options).setVisibility(View.GONE);
        }
        findViewById(R.id.premium_icon).setVisibility(View.GONE);
    }

    //Menu animations
    @Override
    public void onElementSelected(View view, EditableType editableType) {
        // A null view is ignored. Text selection opens the text submenu, and any other element
        // closes it.
        if(view != null) {
            selectedView = view;

            if (editableType == EditableType.TEXT) {
                activeTextView = view.findViewById(R.id.boxContent);
                animateSubmenu(true, textOptionsMenu);
            } else {
                animateSubmenu(false, textOptionsMenu);
            }
        }
    }

    @Override
    public void onElementTapped(View view, final EditableType editableType, final int position) {
        // Tapping text resets its style to a 3 px black stroke, white fill and the default font.
        // Tapping anything else deselects everything.
        if(view != null && editableType == EditableType.TEXT) {
            activeTextView = view.findViewById(R.id.boxContent);
            activeTextView.setStroke(3, Color.parseColor("#000000"));
            activeTextView.setTextColor(Color.parseColor("#FFFFFF"));
            activeTextView.setCustomTypeFace("lato-black.ttf");
            activeTextView.invalidate();

            selectedView = view;
            animateSubmenu(true, textOptionsMenu);
        }
        else {
            photoEditor.deselectAll();
            animateSubmenu(false, textOptionsMenu);
        }
    }

    @Override
    public void onElementDragStarted(EditableType editableType) {
    }

    @Override
    public void onElementDragEnded(EditableType editableType) {
    }


    /**
     * Both references are cleared so that later picks go to the sticker-level item list.
     */
    @Override
    public void onElementDeselected(EditableType editableType, final int position) {
        animateSubmenu(false, textOptionsMenu);
        animateSubmenu(false, collectionMenu);
        selectedView = null;
        activeTextView = null;
    }

    /**
     * activeTextView is cleared first so applyItem treats the next item as sticker-level.
     */
    public void clearSelection(){
        activeTextView = null;
        photoEditor.deselectAll();
    }

    @Override
    public void onOrnamentSelected(String emoji, Bitmap bitmap) {
        // A null bitmap means the ornament is an emoji, which is added as text.
        if(bitmap == null) {
            photoEditor.addEmoji(emoji);
        }
        else{
            photoEditor.addBitmap(bitmap);
        }
    }

    @Override
    public void onSubmenusDismissed() {
        animateSubmenu(false, textOptionsMenu);
        animateSubmenu(false, collectionMenu);
    }

    @Override
    public void onBackPressed() {

        // Leaves at once when the editor is not built yet or nothing has been added. Otherwise a
        // confirmation dialog opens: Yes leaves through confirmLeave, and Cancel has no action.
        if(photoEditor == null || (photoEditor.addedViews == null || photoEditor.addedViews.size() <= 0)){
            super.onBackPressed();
        }
        else{
            DialogHelper.showConfirmDialog(this,
                    this.getResources().getString(R.string.sure_to_leave_text),
                    this.getResources().getString(R.string.atention),
                    DialogHelper.createOptionItem(
                            this.getResources().getString(R.string.yes).toUpperCase(),
                            1,
                            this::confirmLeave
                    ),
                    DialogHelper.createOptionItem(
                            this.getResources().getString(R.string.cancel).toUpperCase(),
                            2,
                            null
                    )
            );
        }
    }
}
