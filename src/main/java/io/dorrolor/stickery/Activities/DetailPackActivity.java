/*
 * Shows one sticker pack from the Realm store as a grid, lets the user add, delete or re-tray
 * stickers, and exports the pack. onCreate binds views and adapter callbacks, and onResume
 * refreshes labels and starts PackLoaderTask, whose result becomes the pack's addedToWhatsApp
 * flag. The bottom export menu follows one ratio, 0 fully open and 1 closed. Finger drags and 150
 * ms animators both pass that ratio to onDragOffset, the only place menuState changes. Exports are
 * chains of async callbacks: WhatsApp runs tray download, sticker downloads, then publish;
 * Telegram runs bot list, create or verify the set, delete old stickers, upload, then open the add
 * link.
 */
package io.dorrolor.stickery.Activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stickers.ui.PackDetailAdapter;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.spacemushrooms.stickery.R;

import base.BaseActivity;
import core.PackStatusChecker;
import core.WhatsAppHelper;

import data.ApiClient;
import data.StickerRepository;

import app.purchase.BitmapUtils;
import app.purchase.DebugLog;
import app.purchase.DialogHelper;
import app.purchase.ImageFiles;
import app.purchase.RateDialog;
import app.purchase.ViewUtils;

import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Models.TelegramBot;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.TypefacedButton;
import io.dorrolor.stickery.WhatsApp.StickerContentProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class DetailPackActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * Key in this activity's private preferences holding how many artist packs were shared or
     * exported; read in onCreate and written by recordFreePackDownload.
     */
    private static final String FREE_USER_PACK_DOWNLOADED = "freeUserPackDownloaded";
    private static final String TAG = "DetailsPackActivity";

    /**
     * Request codes matched in onActivityResult: 1 for camera capture, 2 for gallery pick and 3
     * (requestEditPack below) for the pack edit form.
     */
    private final int requestTakePhoto = 1;
    private final int requestPickImage = 2;
    /**
     * Set on each mostly vertical ACTION_MOVE, true when the finger is above where it went down;
     * on release it decides whether a half-dragged menu snaps open or closed.
     */
    private boolean swipingUp = false;
    /**
     * Raw getAction() of the previous event. A release whose predecessor was ACTION_DOWN counts as
     * a tap, because any move in between replaces it with ACTION_MOVE.
     */
    private int lastTouchAction = -1;
    /**
     * 0 closed, 1 partly dragged, 2 fully open; written only by onDragOffset and read by back
     * presses, arrow taps and onTouch.
     */
    private int menuState = 0;
    private float touchDownX;
    private float touchDownY;
    private final int requestEditPack = 3;

    private TypefacedButton whatsappButton, telegramButton, shareButton, saveGalleryButton;
    private TextView noStickersLabel;
    private RecyclerView stickersRecyclerView;
    private PackDetailAdapter stickersAdapter;
    /**
     * rawY at ACTION_DOWN plus the menu's bottom margin at that moment, so (rawY -
     * dragStartOffset) / full travel gives the ratio with no jump when a drag starts.
     */
    private int dragStartOffset;
    private RelativeLayout floatingBar;
    /**
     * Floating bar's resting Y, captured on the first scroll callback; 0 means it has not been
     * captured yet.
     */
    private float floatingBarY = 0;
    private TextView packNameLabel, packAuthorLabel, exportMessageView;
    private String packId;

    private TextView floatingLabelLeft;
    private TypefacedButton floatingRightButton;

    private Dialog menuDialog, stickerOptionsDialog, confirmDialog;

    private LinearLayout toggleSubMenuLayout, headerLabelsLayout, bottomMenuLayout;

    StickerPack stickerPack;
    /**
     * Tracks whether the floating bar is shown, so its background transition and header animation
     * run once per change and not on every scroll tick.
     */
    private boolean floatingBarCollapsed = true;
    /**
     * Scroll offset below which the floating bar follows the header; starts at 90 dp and is
     * replaced by header height minus 60 dp once the adapter reports the header.
     */
    private int scrollThreshold = 0;
    /**
     * True only while the pack has at least one sticker, as set by refreshPackInfo; when false the
     * menu ignores touches and arrow taps.
     */
    private boolean canExport = false;
    /**
     * Target file of the camera capture. With EXTRA_OUTPUT the result intent carries no image, so
     * onActivityResult reads the path from here.
     */
    File cameraImageFile;

    private ImageView arrowImage;
    private View overlayView;
    private Window statusBarWindow;
    private boolean hasArtist = false;
    private TypefacedButton freeLabelButton;
    /**
     * Full travel of the bottom menu in dp; a closed menu sits at a bottom margin of minus this
     * many pixels.
     */
    private int maxDragDp = 239;

    Activity hostActivity;
    private int selectedIndex = -1;
    private ArrayList<TelegramBot> telegramBots;

    /**
     * Set by redownloadAndPublish so a failed WhatsApp add triggers one forced re-download;
     * cleared before that retry so a second failure does not loop.
     */
    private boolean retryingDownload = false;
    private TransitionDrawable floatingBarTransition;
    /**
     * Loaded once in onCreate; recordFreePackDownload stores this value plus one.
     */
    private int freePacksDownloaded = 0;
    /**
     * Started in onResume and cancelled in onPause.
     */
    private PackLoaderTask loadTask;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any non-OK result, such as a cancelled camera or picker, ends here; the settings
        // screen's request code 101 matches none of the branches below either way.
        if (resultCode != RESULT_OK) return;

        if (requestCode == requestTakePhoto) {
            if (cameraImageFile == null || cameraImageFile.getPath() == null) {
                Toast.makeText(this, getString(R.string.error_image), Toast.LENGTH_LONG).show();
            } else {
                openStudioWithImage(cameraImageFile.getPath());
            }
            return;
        }
        // The picker returns a content Uri; getPathFromUri turns it into a file path or null, and
        // openStudioWithImage shows an error toast for null.
        if (requestCode == requestPickImage) {
            String imagePath = getPathFromUri(intent.getData());
            openStudioWithImage(imagePath);
            return;
        }
        // After FormPackActivity returns, the grid is redrawn because the pack may have changed;
        // the header labels follow in onResume, which runs after this.
        if (requestCode == requestEditPack) stickersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back first closes a fully open menu; a half-dragged menu (state 1) does not block
        // leaving the screen.
        if (menuState == 2) {
            closeBottomMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack_detail);
        exportMessageView = findViewById(R.id.exportMessage);
        whatsappButton = findViewById(R.id.whatsappButton);
        telegramButton = findViewById(R.id.telegramButton);
        shareButton = findViewById(R.id.shareButton);
        saveGalleryButton = findViewById(R.id.saveGalleryButton);
        noStickersLabel = findViewById(R.id.noStickerPacksLabel);
        packNameLabel = findViewById(R.id.packNameTopBar);
        packAuthorLabel = findViewById(R.id.packAuthorTopBar);
        headerLabelsLayout = findViewById(R.id.headerLabels);
        floatingLabelLeft = findViewById(R.id.floatingBarLabelLeft);
        overlayView = findViewById(R.id.overlayView);
        arrowImage = findViewById(R.id.arrowSubmenu);
        toggleSubMenuLayout = findViewById(R.id.toggleSubMenuLayout);
        bottomMenuLayout = findViewById(R.id.bottomMenu);
        freeLabelButton = findViewById(R.id.freeLabel);
        floatingRightButton = findViewById(R.id.floatingBarButtonRight);
        hostActivity = this;
        freePacksDownloaded = getPreferences(MODE_PRIVATE).getInt(FREE_USER_PACK_DOWNLOADED, 0);
        // The launching intent must carry "stickerPackId"; the pack is looked up once and held for
        // the life of the screen.
        packId = getIntent().getExtras().getString("stickerPackId");
        stickerPack = StickerRepository.findStickerPackByIdentifier(realm, packId);
        // Packs with an artist get no options button, share through their stored share_url, may
        // open a stored Telegram link and count toward the free download tally.
        hasArtist = stickerPack.artist != null;
        // A pack that was just created by a free user opens the rating dialog at once.
        boolean shouldStoreRating = getIntent().getExtras().getBoolean("stickerCreatedFromFreeUser", false);
        if (shouldStoreRating) {
            RateDialog.INSTANCE.showRateDialog(this);
        }
        boolean isPackFree = ViewUtils.isFree() && stickerPack.isOwn;
        bottomMenuLayout.setOnTouchListener(this);
        toggleSubMenuLayout.setOnTouchListener(this);
        arrowImage.setOnClickListener(this::onArrowClicked);
        freeLabelButton.setVisibility(View.GONE);
        // Only own packs can get stickers or be saved to the gallery, and of those only editable
        // ones show the add button.
        if (!stickerPack.isOwn) {
            floatingRightButton.setVisibility(View.GONE);
            saveGalleryButton.setVisibility(View.GONE);
        } else if (!stickerPack.isEditable) {
            floatingRightButton.setVisibility(View.GONE);
        }
        stickersRecyclerView = findViewById(R.id.stickersList);
        // Three columns: view types 0 and 1 fill a whole row, and every other item takes one of
        // the three cells.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        // The lookup reads stickersAdapter, which is assigned further down; it is only called
        // during layout, after setAdapter has run.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View types 0 and 1 take the whole row
                int viewType = stickersAdapter.getItemViewType(position);
                if (viewType == 0) return 3;
                if (viewType == 1) return 3;
                return 1;
            }
        });
        stickersRecyclerView.setLayoutManager(gridLayoutManager);
        setupScrollListener();
        // Fallback threshold used until onHeaderMeasured supplies the real one.
        scrollThreshold = (int) ViewUtils.dpToPx(90.0f);
        stickersAdapter = new PackDetailAdapter(this, stickerPack.stickers, stickerPack, stickerPack.artist, realm, new PackDetailAdapter.PackDetailListener() {

            @Override
            public void onStickerClick(Sticker sticker, Bitmap stickerImage) {
                // Taps on items whose bitmap has not loaded yet are ignored.
                if (stickerImage == null) {
                    return;
                }
                // menuDialog is kept so deleteSticker and makeTrayIcon can later dismiss it or
                // update its tray marker.
                menuDialog = DialogHelper.showStickerDialog(DetailPackActivity.this, sticker, stickerImage, hasArtist, view -> showStickerOptions(stickerImage, sticker, view));
            }

            @Override
            public void onHeaderMeasured(int height) {
                // Example: a 600 px header with 60 dp = 180 px gives 420, used both as the scroll
                // threshold and as the floating bar's top margin, so the bar starts 60 dp above
                // the header's bottom edge.
                scrollThreshold = (int) (height - ViewUtils.dpToPx(60.0f));
                RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(floatingBar.getLayoutParams());
                newParams.setMargins(0, scrollThreshold, 0, 0);
                floatingBar.setLayoutParams(newParams);
            }

            private void showStickerOptions(Bitmap stickerImage, Sticker sticker, View view) {
                View shareButton = DialogHelper.createOptionItem(getResources().getString(R.string.share_sticker), 0, shareView -> shareSticker(stickerImage, shareView));
                View makeTrayIcon = DialogHelper.createOptionItem(getResources().getString(R.string.make_main_icon), 0, trayView -> makeTrayIcon(sticker, stickerImage, trayView));
                View deleteButton = DialogHelper.createOptionItem(getResources().getString(R.string.delete), 1, deleteView -> confirmDeleteSticker(sticker, deleteView));
                View cancelButton = DialogHelper.createOptionItem(getResources().getString(R.string.cancel), 2, null);

                // Packs that are not editable offer only share and cancel.
                if (!stickerPack.isEditable) {
                    stickerOptionsDialog = DialogHelper.showOptionPicker(DetailPackActivity.this, shareButton, cancelButton);
                } else {
                    stickerOptionsDialog = DialogHelper.showOptionPicker(DetailPackActivity.this, shareButton, makeTrayIcon, deleteButton, cancelButton);
                }
            }

            private void confirmDeleteSticker(Sticker sticker, View deleteView) {
                stickerOptionsDialog.dismiss();

                // A pack already in WhatsApp must keep more than three stickers, the same minimum
                // the WhatsApp button checks; with exactly 3 stickers the delete is refused.
                boolean isOldPackAndLess = stickerPack.addedToWhatsApp && stickerPack.stickers.size() <= 3;
                if (isOldPackAndLess) {
                    DialogHelper.showAlert(DetailPackActivity.this, getResources().getString(R.string.cant_delete_sticker));
                } else {
                    confirmDialog = DialogHelper.showConfirmDialog(DetailPackActivity.this, getResources().getString(R.string.delete_sticker_confirmation), null, DialogHelper.createOptionItem(getResources().getString(R.string.yes).toUpperCase(), 1, yesView -> deleteSticker(sticker, yesView)), DialogHelper.createOptionItem(getResources().getString(R.string.no).toUpperCase(), 2, null));
                }
            }

            private void deleteSticker(Sticker sticker, View v) {
                // Captured before the delete, since the tray replacement below depends on it.
                boolean isTrayIcon = sticker.is_tray_icon;
                realm.beginTransaction();
                sticker.cascadeDelete(sticker.sticker_pack_id);
                stickerPack.updateDataVersion();
                realm.commitTransaction();
                // Updates labels and canExport at once; deleting the last sticker greys the menu
                // bar and blocks the export menu.
                refreshPackInfo();
                // Deleting the tray sticker removes the old tray files and promotes the first
                // remaining sticker; if none remain, both tray names stay null.
                if (isTrayIcon) {
                    realm.beginTransaction();
                    ImageFiles.deleteCachedFile(stickerPack.identifier, stickerPack.trayImageFile);
                    ImageFiles.deleteCachedFile(stickerPack.identifier, stickerPack.hqTrayImageFile);
                    stickerPack.trayImageFile = null;
                    stickerPack.hqTrayImageFile = null;
                    if (stickerPack.stickers.size() > 0 && stickerPack.stickers.get(0) != null) {
                        Bitmap loadedBitmap = ImageFiles.loadBitmap(ImageFiles.getCacheFile(packId, stickerPack.stickers.get(0).imageFileName).getPath());
                        // Tray names come from the sticker file: "abc.webp" gives "abc-tray.png"
                        // for the thumbnail and "abc-hq-tray.webp" for the high-quality copy.
                        // String.replace acts on every dot in the name.
                        ImageFiles.saveThumbnail(loadedBitmap, stickerPack.identifier, stickerPack.stickers.get(0).imageFileName.replace("webp", "png").replace(".", "-tray."));
                        ImageFiles.saveStickerWebp(loadedBitmap, stickerPack.identifier, stickerPack.stickers.get(0).imageFileName.replace(".", "-hq-tray."));
                        stickerPack.trayImageFile = stickerPack.stickers.get(0).imageFileName.replace("webp", "png").replace(".", "-tray.");
                        stickerPack.hqTrayImageFile = stickerPack.stickers.get(0).imageFileName.replace(".", "-hq-tray.");
                        stickerPack.stickers.get(0).is_tray_icon = true;
                    }
                    stickerPack.updateDataVersion();
                    realm.commitTransaction();
                }
                // Both the sticker dialog and the confirm dialog are open on this path, so both
                // are closed here.
                menuDialog.dismiss();
                confirmDialog.dismiss();
                stickersAdapter.notifyDataSetChanged();
                // The provider refresh comes after both transactions have committed, so it sees
                // the final sticker list and tray fields.
                StickerContentProvider.refreshStickerPack(stickerPack);
            }

            private void makeTrayIcon(Sticker sticker, Bitmap stickerImage, View trayView) {
                // Every tray change happens in one transaction: all flags cleared, the chosen one
                // set, old tray files removed and new ones written with the naming used in
                // deleteSticker.
                realm.beginTransaction();
                for (Sticker existingSticker : stickerPack.stickers) {
                    existingSticker.is_tray_icon = false;
                }
                sticker.is_tray_icon = true;
                ImageFiles.deleteCachedFile(stickerPack.identifier, stickerPack.trayImageFile);
                ImageFiles.deleteCachedFile(stickerPack.identifier, stickerPack.hqTrayImageFile);
                ImageFiles.saveThumbnail(stickerImage, stickerPack.identifier, sticker.imageFileName.replace("webp", "png").replace(".", "-tray."));
                ImageFiles.saveStickerWebp(stickerImage, stickerPack.identifier, sticker.imageFileName.replace(".", "-hq-tray."));
                stickerPack.trayImageFile = sticker.imageFileName.replace("webp", "png").replace(".", "-tray.");
                stickerPack.hqTrayImageFile = sticker.imageFileName.replace(".", "-hq-tray.");
                stickerPack.updateDataVersion();
                realm.commitTransaction();
                StickerContentProvider.refreshStickerPack(stickerPack);
                stickersAdapter.notifyDataSetChanged();
                // Shows the tray marker on the sticker dialog, which is still open, without
                // reopening it.
                menuDialog.findViewById(R.id.tray_icon).setVisibility(View.VISIBLE);
                stickerOptionsDialog.dismiss();
            }

            private void shareSticker(Bitmap stickerImage, View shareView) {
                // Writes a temp PNG into the app's external pictures directory and passes it
                // through FileProvider so the receiving app can read it; an IOException is dropped
                // with no message.
                File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                try {
                    File imageFile = File.createTempFile("shared_", ".png", path);
                    ImageFiles.saveBitmapAsPng(stickerImage, imageFile);

                    Uri imageUri = FileProvider.getUriForFile(DetailPackActivity.this, "com.spacemushrooms.stickery.provider", imageFile);

                    Intent imageIntent = new Intent(Intent.ACTION_SEND);
                    imageIntent.setType("image/png");
                    imageIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                    startActivity(Intent.createChooser(imageIntent, getResources().getString(R.string.share_the_sticker)));
                } catch (IOException exception) {
                }
            }
        });
        stickersRecyclerView.setAdapter(stickersAdapter);
        findViewById(R.id.back).setOnClickListener(this::onBackClicked);
        floatingRightButton.setOnClickListener(this::onAddStickerClicked);
        overlayView.setOnClickListener(this::onOverlayClicked);
        freeLabelButton.setOnClickListener(this::onFreeLabelClicked);
        telegramButton.setOnClickListener(this::onTelegramButtonClicked);
        whatsappButton.setOnClickListener(this::onWhatsAppButtonClicked);
        shareButton.setOnClickListener(this::onShareButtonClicked);
        saveGalleryButton.setOnClickListener(this::onSaveButtonClicked);
        // statusBarWindow is only set on Lollipop and later, the same check setStatusBarDim makes
        // before using it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            statusBarWindow = getWindow();
            statusBarWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        floatingBar = findViewById(R.id.floatingBar);
        // The floating bar's background must be a TransitionDrawable; showing and hiding play it
        // forward and back over 200 ms.
        floatingBarTransition = (TransitionDrawable) floatingBar.getBackground();
        ImageViewButton optionsButton = findViewById(R.id.options_button);
        // Artist packs get no edit or delete menu.
        optionsButton.setVisibility(hasArtist ? View.GONE : View.VISIBLE);
        optionsButton.setOnClickListener(this::onOptionsClicked);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling keeps a pending status check from writing addedToWhatsApp after the screen
        // has left the foreground; onResume starts a fresh one.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return, for example after the studio has added a sticker, so counts and
        // canExport are current before the status check starts.
        refreshPackInfo();
        loadTask = new PackLoaderTask(this);
        loadTask.execute(stickerPack.identifier);
    }

    private void onOptionsClicked(View view) {
        View editButton = DialogHelper.createOptionItem(getResources().getString(R.string.edit_pack), 0, this::onEditPackClicked);
        View deleteButton = DialogHelper.createOptionItem(getResources().getString(R.string.delete_pack), 1, this::onDeletePackClicked);
        View cancelButton = DialogHelper.createOptionItem(getResources().getString(R.string.cancel), 2, null);
        // Packs that are not editable can still be deleted, but not edited.
        if (!stickerPack.isEditable) {
            menuDialog = DialogHelper.showOptionPicker(this, deleteButton, cancelButton);
        } else {
            menuDialog = DialogHelper.showOptionPicker(this, editButton, deleteButton, cancelButton);
        }
    }

    private void onArrowClicked(View view) {
        // The arrow only toggles between fully closed and fully open; it does nothing mid-drag or
        // for an empty pack.
        if (!canExport) {
            return;
        }
        if (menuState == 0) {
            openBottomMenu();
        } else if (menuState == 2) {
            closeBottomMenu();
        }
    }

    private void onDeletePackClicked(View view) {
        if (menuDialog != null) menuDialog.dismiss();
        // The confirm dialog is kept in stickerOptionsDialog, which onDeletePackConfirmed
        // dismisses.
        stickerOptionsDialog = DialogHelper.showConfirmDialog(this, getResources().getString(R.string.are_you_sure_delete_pack), null, DialogHelper.createOptionItem(getResources().getString(R.string.yes).toUpperCase(), 1, this::onDeletePackConfirmed), DialogHelper.createOptionItem(getResources().getString(R.string.no).toUpperCase(), 2, null));
    }

    private void onDeletePackConfirmed(View v) {
        realm.beginTransaction();
        // cascadeDelete runs inside a transaction, and the screen then closes because the pack it
        // shows is gone.
        stickerPack.cascadeDelete();
        realm.commitTransaction();
        finish();
        stickerOptionsDialog.dismiss();
    }

    private void onEditPackClicked(View view) {
        if (menuDialog != null) menuDialog.dismiss();
        Intent intent = new Intent(this, FormPackActivity.class);
        intent.putExtra("pack_id", stickerPack.identifier);
        // Launched for a result so onActivityResult can redraw the grid on return.
        startActivityForResult(intent, requestEditPack);
    }

    private void onShareButtonClicked(View view) {
        onSharePackRequested();
    }

    private void onSaveButtonClicked(View view) {
        onSaveToGalleryClicked();
    }

    private void onWhatsAppButtonClicked(View view) {
        // WhatsApp export needs at least three stickers and is offered only while the pack is not
        // marked as added; that flag comes from PackLoaderTask.
        if (stickerPack.stickers.size() < 3) {
            DialogHelper.showAlert(this, getResources().getString(R.string.you_need_at_least_stickers_to_whatsapp));
        } else {
            if (stickerPack.addedToWhatsApp) {
                DialogHelper.showAlert(this, getResources().getString(R.string.sticker_pack_added));
            } else {
                onAddToWhatsAppClicked();
            }
        }
    }

    private void onTelegramButtonClicked(View view) {
        onTelegramExportClicked();
    }

    private void onFreeLabelClicked(View v) {
        openBottomMenu();
    }

    private void onOverlayClicked(View view) {
        closeBottomMenu();
    }

    private void onAddStickerClicked(View view) {
        int stickerSize = stickerPack.stickers.size();
        // A pack holds at most 30 stickers; at 30 or more an alert replaces the add dialog.
        if (stickerSize < 30) {
            showAddImageDialog();
        } else {
            DialogHelper.showAlert(this, getResources().getString(R.string.too_much_stickers));
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onTakePictureClicked(View view) {
        // Both add entries close the add dialog first, then ask for permissions.
        menuDialog.dismiss();
        pickImageWithPermission(true);
    }

    private void onSelectFromGalleryClicked(View view) {
        menuDialog.dismiss();
        pickImageWithPermission(false);
    }

    /**
     * Persists the result of the status check; called from PackLoaderTask.onPostExecute on the
     * main thread.
     */
    private void setAddedToWhatsApp(Boolean addedToWhatsApp) {
        realm.beginTransaction();
        stickerPack.addedToWhatsApp = addedToWhatsApp;
        realm.commitTransaction();
    }

    /**
     * Package-private so ShareResponseCallback can call it with the backend's share_url. It counts
     * a free download, then opens a text chooser whose body is the artist or plain share text
     * followed by the URL.
     */
    void shareStickerPackUrl(String url) {
        recordFreePackDownload();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.sharing_sticker_pack));
        if (hasArtist) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", getResources().getString(R.string.share_text_artist), url));
        } else {
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", getResources().getString(R.string.share_text), url));
        }
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_url)));
    }

    private void openOrFetchTelegramPack() {
        // Artist packs with a stored telegram_url skip the export and open that link; telegram_url
        // must not be null for them, since isEmpty is called on it.
        if (hasArtist && !stickerPack.telegram_url.isEmpty()) {
            openTelegramLink(stickerPack.telegram_url);
            return;
        }
        DialogHelper.showLoading(this, getResources().getString(R.string.exporting_to_telegram));
        // A new list on each export, so bots from earlier attempts do not pile up.
        telegramBots = new ArrayList<>();

        ApiClient.getBackendService().getTelegramBots().enqueue(
                new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        DialogHelper.showAlert(hostActivity, getResources().getString(R.string.pack_couldnt_exported_telegram));
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // Expects a JSON array of objects; optString turns a missing base_url,
                            // bot_name or user_id into an empty string. Any parse error, including
                            // a null body, shows the export-failed alert.
                            JSONArray botsArray = new JSONArray(response.body().string());

                            for (int i = 0; i < botsArray.length(); i++) {
                                JSONObject botJson = (JSONObject) botsArray.get(i);
                                TelegramBot bot = new TelegramBot(botJson.optString("base_url"), botJson.optString("bot_name"), botJson.optString("user_id"));
                                telegramBots.add(bot);
                            }
                            // Only the new-set path of exportToTelegram picks from these bots.
                            exportToTelegram();

                        } catch (Exception e) {
                            DialogHelper.showAlert(hostActivity, getResources().getString(R.string.pack_couldnt_exported_telegram));
                        }
                    }
                }
        );
    }

    private void onTelegramExportClicked() {
        openOrFetchTelegramPack();
    }

    private void onAddToWhatsAppClicked() {
        redownloadAndPublish();
    }

    private void onSharePackRequested() {
        sharePack();
    }

    private void onSaveToGalleryClicked() {
        // Only write access is requested; once it is granted every sticker file is added to the
        // gallery.
        Dexter.withContext(this).withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                // No rationale is shown; the request goes straight on to the system prompt.
                permissionToken.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                if (multiplePermissionsReport.areAllPermissionsGranted()) {
                    scanSavedStickers();
                }

                // A permanent denial can only be undone in the app's settings, so this dialog
                // offers a way there.
                if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) showPermissionDeniedDialog();
            }
        }).withErrorListener(this::onPermissionError).onSameThread().check();
    }

    private void onPermissionError(DexterError dexterError) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
    }

    private void pickImageWithPermission(boolean shouldTakePhoto) {
        List<String> permissionsRequested = new ArrayList<>();
        // Camera is requested even for gallery picks, and both paths go ahead only when every
        // listed permission is granted.
        permissionsRequested.add(Manifest.permission.CAMERA);
        // From Android 13 (TIRAMISU) image access uses READ_MEDIA_IMAGES in place of the two
        // storage permissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissionsRequested.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionsRequested.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            permissionsRequested.add(Manifest.permission.READ_MEDIA_IMAGES);
        }
        Dexter.withContext(this).withPermissions(permissionsRequested).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                permissionToken.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                if (multiplePermissionsReport.areAllPermissionsGranted()) {
                    if (shouldTakePhoto) captureFromCamera();
                    else pickFromGallery();
                }

                if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) showPermissionDeniedDialog();
            }
        }).withErrorListener(this::onCameraPermissionError).onSameThread().check();
    }

    private void onCameraPermissionError(DexterError dexterError) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
    }

    private void recordFreePackDownload() {
        Log.d(TAG, "Should save free pack stuff?");
        // Only artist packs count, and commit writes synchronously; if 2 was read in onCreate,
        // each call from this screen writes 3.
        if (hasArtist) {
            getPreferences(MODE_PRIVATE).edit().putInt(FREE_USER_PACK_DOWNLOADED, freePacksDownloaded + 1).commit();
            Log.d(TAG, "Putting free pack downloaded to TRUE!");
        }
    }

    private void refreshPackInfo() {
        noStickersLabel.setVisibility(stickerPack.stickers.size() > 0 ? View.GONE : View.VISIBLE);
        packNameLabel.setText(stickerPack.name);
        packAuthorLabel.setText(String.format(Locale.getDefault(), getResources().getString(R.string.by_author_s), stickerPack.getPublisher()));
        // Count plus singular or plural word: 1 gives the "sticker" string, 0 or 5 give the
        // "stickers" string.
        floatingLabelLeft.setText(String.format(Locale.getDefault(), "%d %s", stickerPack.stickers.size(), stickerPack.stickers.size() == 1 ? getResources().getString(R.string.sticker) : getResources().getString(R.string.stickers)));
        // An empty pack disables export and greys the menu bar; any sticker turns it blue and
        // shows the tap-or-swipe hint.
        if (stickerPack.stickers.size() == 0) {
            canExport = false;
            toggleSubMenuLayout.setBackgroundColor(Color.parseColor("#cccccc"));
            exportMessageView.setText(getResources().getString(R.string.add_at_least_one_sticker_to_export));
        } else {
            canExport = true;
            toggleSubMenuLayout.setBackgroundColor(Color.parseColor("#1A83DB"));
            exportMessageView.setText(getResources().getString(R.string.tap_or_swipe_options));
        }

    }

    private void setupScrollListener() {
        stickersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds because GridLayoutManager extends LinearLayoutManager.
                int firstVisibleItemPosition = Objects.requireNonNull((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (floatingBarY == 0) {
                    floatingBarY = floatingBar.getY();
                }
                // Near the top the bar scrolls up with the list, e.g. resting Y 420 at offset 100
                // gives Y 320; past the threshold, or once the first item is off screen, it is
                // pinned at Y 0 and shown.
                if (recyclerView.computeVerticalScrollOffset() < scrollThreshold && firstVisibleItemPosition == 0) {
                    floatingBar.setY(floatingBarY - recyclerView.computeVerticalScrollOffset());
                    hideFloatingBar();
                } else {
                    floatingBar.setY(0);
                    showFloatingBar();
                }
            }
        });
    }

    private void hideFloatingBar() {
        if (!floatingBarCollapsed) {
            floatingBarCollapsed = true;
            // Background transitions run over 200 ms, the header margin animation over 150 ms.
            floatingBarTransition.reverseTransition(200);
            animateFloatingBar(false);
        }
    }

    private void showFloatingBar() {
        if (floatingBarCollapsed) {
            floatingBarCollapsed = false;
            floatingBarTransition.startTransition(200);
            animateFloatingBar(true);
        }
    }

    private void sharePack() {
        if (hasArtist) {
            // Artist packs share their stored share_url with no backend call; a missing or empty
            // one shows the retry-later alert.
            if (stickerPack.share_url == null || stickerPack.share_url.equals("")) {
                DialogHelper.showAlert(this, getResources().getString(R.string.error_on_share_pack_retry_later));
                return;
            }
            shareStickerPackUrl(stickerPack.share_url);
        } else {
            DialogHelper.showLoading(this, "");
            // Own packs are copied out of Realm because a managed Realm object cannot be read on
            // the new thread where generateSharedPack runs.
            StickerPack copy = realm.copyFromRealm(stickerPack);
            Runnable r = () -> shareRemotePack(copy);
            Thread t = new Thread(r);
            t.start();
        }
    }

    private void shareRemotePack(StickerPack copy) {
        // ShareResponseCallback dismisses the loading dialog shown by sharePack, stores share_id
        // and opens the chooser.
        ApiClient.getBackendService().sharePack(copy.generateSharedPack()).enqueue(
                new ShareResponseCallback(this)
        );
    }

    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.need_permissions));
        builder.setMessage(getResources().getString(R.string.this_app_needs_permission));
        builder.setPositiveButton(getResources().getString(R.string.go_to_settings).toUpperCase(), this::onGoToSettingsClicked);
        builder.setNegativeButton(getResources().getString(R.string.cancel), DetailPackActivity::onCancelDialogClicked);
        builder.show();
    }

    private void onGoToSettingsClicked(DialogInterface dialog, int id) {
        dialog.cancel();
        openAppSettings();
    }

    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Result code 101 has no branch in onActivityResult; permissions are checked again the
        // next time an action needs them.
        startActivityForResult(intent, 101);
    }

    private void showAddImageDialog() {
        // Camera and gallery entries both go through pickImageWithPermission; cancel has no
        // action.
        menuDialog = DialogHelper.showOptionPicker(this, DialogHelper.createOptionItem(getResources().getString(R.string.take_a_picture), 0, this::onTakePictureClicked), DialogHelper.createOptionItem(getResources().getString(R.string.select_from_gallery), 0, this::onSelectFromGalleryClicked), DialogHelper.createOptionItem(getResources().getString(R.string.cancel), 2, null));
    }

    /**
     * Opening animates the header labels' bottom margin from -60 dp to 0 over 150 ms, and closing
     * does the reverse.
     */
    private void animateFloatingBar(boolean open) {
        ValueAnimator valueAnimator;
        if (!open) {
            valueAnimator = ValueAnimator.ofFloat(0.0f, ViewUtils.dpToPx(-60.0f));
        } else {
            valueAnimator = ValueAnimator.ofFloat(ViewUtils.dpToPx(-60.0f), 0.0f);
        }
        valueAnimator.addUpdateListener(this::onFloatingBarAnimationUpdate);
        valueAnimator.setDuration(150);
        valueAnimator.start();
    }

    private void onFloatingBarAnimationUpdate(ValueAnimator valueAnimator) {
        float bottomMargin = (Float) valueAnimator.getAnimatedValue();
        LinearLayout.LayoutParams headerLabelsLayoutParams = (LinearLayout.LayoutParams) headerLabelsLayout.getLayoutParams();
        headerLabelsLayoutParams.bottomMargin = (int) bottomMargin;
        headerLabelsLayout.setLayoutParams(headerLabelsLayoutParams);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false for an empty pack leaves the touch to other handlers.
        if (!canExport) return false;

        int rawY = (int) motionEvent.getRawY();
        // Masking with ACTION_MASK drops the pointer index bits, so secondary-pointer events compare
        // against the plain action codes.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = motionEvent.getX();
                touchDownY = motionEvent.getY();
                // Example, if 239 dp is 717 px: a closed menu at margin -717 touched at rawY 1500
                // gives dragStartOffset 783, so the starting ratio is (1500 - 783) / 717 = 1, the
                // closed value.
                dragStartOffset = rawY + ((RelativeLayout.LayoutParams) bottomMenuLayout.getLayoutParams()).bottomMargin;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // A tap on the toggle strip opens a closed menu; taps elsewhere on the menu do
                // nothing in that state.
                if (menuState == 0) {
                    if (lastTouchAction == MotionEvent.ACTION_DOWN && view == toggleSubMenuLayout) {
                        openBottomMenu();
                    }
                } else if (menuState == 1) {
                    // A release mid-drag snaps the menu: open (ratio 0) if the last vertical move
                    // went up, otherwise closed (ratio 1).
                    float fraction = (float) -(dragStartOffset - rawY) / ViewUtils.dpToPx(maxDragDp);
                    if (swipingUp) {
                        animateBottomMenu(fraction, 0.0f);
                    } else {
                        animateBottomMenu(fraction, 1.0f);
                    }
                } else if (menuState == 2) {
                    if (lastTouchAction == MotionEvent.ACTION_DOWN && view == toggleSubMenuLayout) {
                        closeBottomMenu();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = touchDownX - motionEvent.getX();
                float deltaY = touchDownY - motionEvent.getY();
                // Mostly horizontal moves keep the previous direction.
                if (Math.abs(deltaY) > Math.abs(deltaX)) {
                    if (deltaY > 0) swipingUp = true;
                    else swipingUp = false;
                }
                // With 717 px of travel and the finger 300 px above its closed-start point, ratio
                // = 417 / 717, about 0.58.
                float ratio = (float) -(dragStartOffset - rawY) / ViewUtils.dpToPx(maxDragDp);
                onDragOffset(ratio);
                // falls through
            default:
                // Moves and every other action record lastTouchAction here and consume the event.
                lastTouchAction = motionEvent.getAction();
                return true;
        }
        lastTouchAction = motionEvent.getAction();
        return true;
    }

    private void onDragOffset(float ratio) {
        // Converts the ratio back to a bottom margin; 417 / 717 with 717 px of travel gives -417.
        int offset = (int) -(ViewUtils.dpToPx(maxDragDp) * ratio);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomMenuLayout.getLayoutParams();
        // Three bands: offset 0 or more pins the menu fully open (state 2), values between 0 and
        // minus the full travel follow the finger (state 1), and full travel or beyond is closed
        // (state 0). Values past either end are clamped.
        if (offset >= 0) {
            params.bottomMargin = 0;
            overlayView.setAlpha(1);
            setStatusBarDim(1);
            menuState = 2;
            arrowImage.setRotation(180);
            // Every call that lands in the open band asks RateDialog, including repeated calls
            // while a drag stays there.
            RateDialog.INSTANCE.showRateDialog(this);
            DebugLog.INSTANCE.logFrom(this, "Request rating");
        } else if (offset > -ViewUtils.dpToPx(maxDragDp)) {
            params.bottomMargin = offset;
            // In the middle band overlay alpha, status bar dim and arrow rotation all follow 1 -
            // ratio; a ratio of 417 / 717 gives alpha about 0.42 and rotation about -75 degrees.
            float alpha = (1f - ratio);
            overlayView.setAlpha(alpha);
            setStatusBarDim(alpha);
            menuState = 1;
            arrowImage.setRotation(-180 * alpha);
        } else {
            params.bottomMargin = (int) -ViewUtils.dpToPx(maxDragDp);
            overlayView.setAlpha(0);
            setStatusBarDim(0);
            menuState = 0;
            arrowImage.setRotation(0);
        }
        updateOverlayVisibility();
        bottomMenuLayout.setLayoutParams(params);
    }

    private void openBottomMenu() {
        // Animates the ratio from 1 (closed) to 0 (open); closeBottomMenu runs the reverse.
        animateBottomMenu(1, 0);
    }

    private void closeBottomMenu() {
        animateBottomMenu(0, 1);
    }

    private void updateOverlayVisibility() {
        // The overlay is GONE at alpha 0 so it stops catching taps; while visible, its click
        // handler closes the menu.
        if (overlayView.getAlpha() <= 0) {
            if (overlayView.getVisibility() != View.GONE) overlayView.setVisibility(View.GONE);
        } else {
            if (overlayView.getVisibility() != View.VISIBLE) overlayView.setVisibility(View.VISIBLE);
        }
    }

    private void setStatusBarDim(float amount) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Tints the status bar with the amount passed in, which is always the value just given
            // to the overlay alpha.
            statusBarWindow.setStatusBarColor(Color.parseColor(ViewUtils.withAlpha("#575757", amount)));
        }
    }

    private void animateBottomMenu(float from, float to) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.addUpdateListener(this::onDragAnimationUpdate);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs once more at the end so the overlay is hidden after a close.
                updateOverlayVisibility();
            }
        });
        valueAnimator.setDuration(150);
        valueAnimator.start();
    }

    private void onDragAnimationUpdate(ValueAnimator valueAnimator) {
        float ratio = (Float) valueAnimator.getAnimatedValue();
        onDragOffset(ratio);
    }

    private void uploadStickersToTelegram(boolean uploadTrayIcon) {
        // With one sticker or none nothing is uploaded, and the add link opens at once.
        if (stickerPack.stickers.size() <= 1) {
            DialogHelper.dismissLoading();
            openTelegramLink(null);
            return;
        }
        DialogHelper.updateLoadingText(getResources().getString(R.string.sending_images));

        List<Observable<ResponseBody>> stickerUploadCalls = new ArrayList<>();

        // The tray sticker is sent only on the update path, where every old sticker was deleted; a
        // new set already holds it from createNewStickerSet.
        if (uploadTrayIcon) {
            Sticker trayIcon = stickerPack.getTraySticker();
            RequestBody pngStickerUserId = RequestBody.create(MediaType.parse("text/plain"), stickerPack.telegramBotUserId);
            RequestBody stickerSetName = RequestBody.create(MediaType.parse("text/plain"), stickerPack.unique_id);
            RequestBody pngStickerEmojis = RequestBody.create(MediaType.parse("text/plain"), trayIcon.getEmojisString());
            File pngStickerImg = ImageFiles.compressToTempPng(ImageFiles.getCacheFile(packId, trayIcon.imageFileName).getPath());
            MultipartBody.Part pngStickerImage = MultipartBody.Part.createFormData("png_sticker", pngStickerImg.getName(), RequestBody.create(MediaType.parse("image/*"), pngStickerImg));
            stickerUploadCalls.add(ApiClient.getTelegramService().addStickerToSet(stickerPack.telegramBotURL + "/addStickerToSet", pngStickerUserId, stickerSetName, pngStickerEmojis, pngStickerImage));
        }
        // Every non-tray sticker is compressed to a temp PNG while the list is built, then sent as
        // the png_sticker part with its emojis to the pack's stored bot and set name.
        for (Sticker sticker : stickerPack.stickers) {
            if (sticker.is_tray_icon) continue;
            RequestBody pngStickerUserId = RequestBody.create(MediaType.parse("text/plain"), stickerPack.telegramBotUserId);
            RequestBody stickerSetName = RequestBody.create(MediaType.parse("text/plain"), stickerPack.unique_id);
            RequestBody pngStickerEmojis = RequestBody.create(MediaType.parse("text/plain"), sticker.getEmojisString());
            File pngStickerImg = ImageFiles.compressToTempPng(ImageFiles.getCacheFile(packId, sticker.imageFileName).getPath());
            MultipartBody.Part pngStickerImage = MultipartBody.Part.createFormData("png_sticker", pngStickerImg.getName(), RequestBody.create(MediaType.parse("image/*"), pngStickerImg));
            stickerUploadCalls.add(ApiClient.getTelegramService().addStickerToSet(stickerPack.telegramBotURL + "/addStickerToSet", pngStickerUserId, stickerSetName, pngStickerEmojis, pngStickerImage));
        }

        // zip waits for every upload; the first error goes to onSendStickersError, and only full
        // success reaches onStickersSent.
        Observable.zip(stickerUploadCalls, DetailPackActivity::createPlaceholderResult)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onStickersSent, this::onSendStickersError);
    }

    /**
     * Combiner for zip; the individual replies are not inspected.
     */
    private static Object createPlaceholderResult(Object[] result) {
        return new Object();
    }

    private void openStudioWithImage(String imagePath) {
        if (imagePath != null) {
            Intent editIntent = new Intent(this, StudioMainActivity.class);
            editIntent.putExtra("image_path", imagePath);
            editIntent.putExtra("stickerPackId", stickerPack.identifier);
            startActivity(editIntent);
        } else {
            Toast.makeText(this, getString(R.string.error_image), Toast.LENGTH_LONG).show();
        }
    }

    private void exportToTelegram() {
        DialogHelper.showLoading(this, getResources().getString(R.string.exporting_to_telegram));
        if (stickerPack.unique_id == null) {
            TelegramBot randomBot = pickRandomBot();
            // Set name is "sm22_", then 32 lowercase hex digits from a random UUID without dashes,
            // then "_by_" and the chosen bot's name.
            String packUniqueId = "sm22_" + UUID.randomUUID().toString().replace("-", "").toLowerCase() + "_by_" + randomBot.botName;
            Sticker traySticker = stickerPack.getTraySticker();
            RequestBody userId = RequestBody.create(MediaType.parse("text/plain"), randomBot.userId);
            RequestBody stickerSetName = RequestBody.create(MediaType.parse("text/plain"), packUniqueId);
            RequestBody packName = RequestBody.create(MediaType.parse("text/plain"), stickerPack.name);
            RequestBody pngStickerEmojis = RequestBody.create(MediaType.parse("text/plain"), traySticker.getEmojisString());
            // The tray sticker alone creates the set; the other stickers follow in
            // uploadStickersToTelegram(false).
            File pngStickerImg = ImageFiles.compressToTempPng(ImageFiles.getCacheFile(packId, traySticker.imageFileName).getPath());
            MultipartBody.Part pngStickerImage = MultipartBody.Part.createFormData("png_sticker", pngStickerImg.getName(), RequestBody.create(MediaType.parse("image/*"), pngStickerImg));
            Call<ResponseBody> call = ApiClient.getTelegramService().createNewStickerSet(randomBot.baseURL + "/createNewStickerSet", userId, stickerSetName, packName, pngStickerEmojis, pngStickerImage);

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    DialogHelper.showAlert(hostActivity, getResources().getString(R.string.pack_couldnt_exported_telegram));
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only HTTP 200 stores the set name and bot details; any other code leaves
                    // unique_id null, so the next export tries a new set.
                    if (response.code() == 200) {
                        realm.beginTransaction();
                        stickerPack.unique_id = packUniqueId;
                        stickerPack.telegramBotURL = randomBot.baseURL;
                        stickerPack.telegramBotName = randomBot.botName;
                        stickerPack.telegramBotUserId = randomBot.userId;
                        realm.commitTransaction();
                        uploadStickersToTelegram(false);
                    } else {
                        DialogHelper.showAlert(hostActivity, getResources().getString(R.string.pack_couldnt_exported_telegram));
                    }
                }
            });
        } else {
            // A set name with no stored bot URL gets the fixed bot fields below, so the calls that
            // follow have a URL.
            if (stickerPack.telegramBotURL == null) {
                realm.beginTransaction();
                stickerPack.telegramBotURL = "https://api.telegram.org/bot<BOT_TOKEN>/";
                stickerPack.telegramBotName = "<BOT_NAME>";
                stickerPack.telegramBotUserId = "<BOT_OWNER_USER_ID>";
                realm.commitTransaction();
            }

            Call<ResponseBody> verifyCall = ApiClient.getTelegramService().getStickerSet(stickerPack.telegramBotURL + "/getStickerSet", stickerPack.unique_id);

            verifyCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    DialogHelper.showAlert(hostActivity, getResources().getString(R.string.pack_couldnt_be_updated));
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // Telegram sends a JSON body on errors too, so the error body is parsed
                        // for failed calls and its "ok" field decides the outcome.
                        JSONObject responseJson = new JSONObject((response.isSuccessful() ? response.body() : response.errorBody()).string());
                        if (responseJson.optBoolean("ok")) {
                            ArrayList<String> fileIds = new ArrayList<>();

                            JSONArray stickersJson = responseJson.optJSONObject("result").getJSONArray("stickers");
                            for (int i = 0; i < stickersJson.length(); i++) {
                                fileIds.add(((JSONObject) stickersJson.get(i)).optString("file_id"));
                            }
                            DialogHelper.updateLoadingText(getResources().getString(R.string.updating_images));
                            // Every current sticker is removed before the re-upload, so the set
                            // ends up matching the local pack.
                            deleteTelegramStickers(fileIds);
                        } else {
                            realm.beginTransaction();
                            // A set that cannot be fetched is forgotten, so the next export
                            // creates a new one.
                            stickerPack.unique_id = null;
                            realm.commitTransaction();
                            DialogHelper.showAlert(hostActivity, getResources().getString(R.string.pack_couldnt_exported_telegram));
                        }
                    } catch (Exception e) {
                        DialogHelper.showAlert(hostActivity, getResources().getString(R.string.json_error).toUpperCase());
                    }
                }
            });
        }
    }

    private void deleteTelegramStickers(ArrayList<String> fileIds) {
        // A set with no stickers goes straight to the upload, tray sticker first.
        if (fileIds.size() > 0) {
            List<Observable<ResponseBody>> stickerDeleteCalls = new ArrayList<>();

            for (String fileId : fileIds) {
                stickerDeleteCalls.add(ApiClient.getTelegramService().deleteStickerFromSet(stickerPack.telegramBotURL + "/deleteStickerFromSet", fileId));
            }
            Observable.zip(stickerDeleteCalls, DetailPackActivity::createDeleteResult)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onTelegramStickersDeleted, this::onDeleteStickersError);
        } else {
            uploadStickersToTelegram(true);
        }
    }

    private static Object createDeleteResult(Object[] result) {
        return new Object();
    }

    private void onTelegramStickersDeleted(Object o) {
        uploadStickersToTelegram(true);
    }

    private void onDeleteStickersError(Throwable throwable) {
        DialogHelper.dismissLoading();
        DialogHelper.showAlert(this, getResources().getString(R.string.an_error_occurred_retry));
    }

    /**
     * Uniform pick over the fetched bots; the list must not be empty, since nextInt(0) throws.
     */
    private TelegramBot pickRandomBot() {
        Random rand = new Random();
        int index = rand.nextInt(telegramBots.size());
        return telegramBots.get(index);
    }

    private void onSendStickersError(Throwable throwable) {
        DialogHelper.dismissLoading();
        DialogHelper.showAlert(this, getResources().getString(R.string.an_error_occurred_retry));
    }

    private void onStickersSent(Object o) {
        DialogHelper.dismissLoading();
        openTelegramLink(null);
    }

    private static void onCancelDialogClicked(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void openTelegramLink(String url) {
        recordFreePackDownload();
        Log.d("DetailsPack", "Url -> " + url);
        ImageFiles.clearTempFilesAsync(packId);
        // A null or empty url falls back to the add-stickers link built from the set's unique_id.
        String defaultUrl = "https://telegram.me/addstickers/" + stickerPack.unique_id;
        if (url == null || url.isEmpty()) url = defaultUrl;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void downloadTrayImage(StickerPack stickerPack, boolean redownloadStickers) {
        // Without a forced refresh, a pack that already has a tray file goes straight to the
        // sticker downloads.
        if (!redownloadStickers && stickerPack.trayImageFile != null) {
            downloadStickerImages(stickerPack, false);
            return;
        }

        ApiClient.getDownloadService().downloadTray(stickerPack.tray_url).enqueue(
                new Callback<ResponseBody>() {

                    private void saveTrayImage(StickerPack stickerPack, Response<ResponseBody> response, boolean redownloadStickers) {
                        String fileName = ImageFiles.buildFileName(stickerPack.tray_url, "-tray");
                        ImageFiles.saveStreamAsThumbnail(response.body(), ImageFiles.getCacheFile(packId, fileName));
                        realm.beginTransaction();
                        DetailPackActivity.this.stickerPack.trayImageFile = fileName;
                        DetailPackActivity.this.stickerPack.updateDataVersion();
                        realm.commitTransaction();
                        downloadStickerImages(stickerPack, redownloadStickers);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        DialogHelper.showAlert(hostActivity, getString(R.string.no_internet));
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        // The save and the chain after it run on the main thread, where this
                        // screen's Realm transactions are made; a null body shows the WhatsApp
                        // error.
                        if (response.body() != null) hostActivity.runOnUiThread(() -> saveTrayImage(stickerPack, response, redownloadStickers));
                        else DialogHelper.showAlert(hostActivity, getString(R.string.error_to_whatsapp));
                    }
                }
        );
    }

    @SuppressLint("CheckResult")
    private void downloadStickerImages(StickerPack stickerPack, final boolean redownloadStickers) {
        List<Observable<ResponseBody>> calls = new ArrayList<>();
        List<String> imagesNames = new ArrayList<>();
        List<Sticker> stickers = new ArrayList<>();

        for (Sticker sticker : stickerPack.stickers) {
            // Stickers whose cached file exists are skipped unless forced; imagesNames and
            // stickers stay index-aligned with calls.
            if (!redownloadStickers && sticker.imageFileName != null && ImageFiles.getCacheFile(packId, sticker.imageFileName).exists()) {
                continue;
            }
            calls.add(ApiClient.getDownloadService().downloadImage(sticker.image_url));
            String fileName = ImageFiles.buildFileName(sticker.image_url, null);
            imagesNames.add(fileName);
            stickers.add(sticker);
        }
        final Pair<List<String>, List<Sticker>> imagesPair = new Pair<>(imagesNames, stickers);
        if (imagesPair.first.size() > 0) {
            DialogHelper.showLoading(this, getResources().getString(R.string.downloading_stickers));
            // zip hands results in the order of calls, so index i in saveDownloadedImages matches
            // imagesNames and stickers at i.
            Observable.zip(calls, result -> saveDownloadedImages(imagesPair, result))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o -> onPackImagesDownloaded(stickerPack, o), this::onDownloadError);
        } else {
            // Nothing to fetch, so the pack is published right away.
            publishPackToWhatsApp(stickerPack);
        }
    }

    /**
     * Runs inside the zip before observeOn, so file writes stay off the main thread; the Realm
     * name update is posted to the main thread instead.
     */
    private Object saveDownloadedImages(Pair<List<String>, List<Sticker>> imagesPair, Object[] result) {
        for (int i = 0; i < result.length; i++) {
            ImageFiles.saveStreamAsBitmap((ResponseBody) result[i], ImageFiles.getCacheFile(packId, imagesPair.first.get(i)));
        }
        runOnUiThread(() -> saveImageFileNames(result, imagesPair));
        return new Object();
    }

    private void onDownloadError(Throwable throwable) {
        if (throwable != null) {
            DialogHelper.showAlert(this, getString(R.string.no_internet));
        }
    }

    private void saveImageFileNames(Object[] result, Pair<List<String>, List<Sticker>> imagesPair) {
        realm.beginTransaction();
        for (int i = 0; i < result.length; i++) {
            imagesPair.second.get(i).imageFileName = imagesPair.first.get(i);
        }
        stickerPack.updateDataVersion();
        realm.commitTransaction();
    }

    private void onPackImagesDownloaded(StickerPack stickerPack, Object o) {
        publishPackToWhatsApp(stickerPack);
    }

    private void scanSavedStickers() {
        for (Sticker sticker : stickerPack.stickers) {
            // Each sticker's cached file is handed to the gallery by path.
            BitmapUtils.addImageToGallery(ImageFiles.getCacheFile(packId, sticker.imageFileName).getPath(), this);
        }
    }

    private void redownloadAndPublish() {
        // The first attempt reuses cached files; publishPackToWhatsApp may force one full
        // re-download.
        retryingDownload = true;
        DialogHelper.showLoading(this, "");
        downloadTrayImage(StickerRepository.findStickerPackByIdentifier(realm, stickerPack.identifier), false);
    }

    private void publishPackToWhatsApp(final StickerPack stickerPack) {
        DialogHelper.dismissLoading();

        if (stickersAdapter != null) stickersAdapter.notifyDataSetChanged();

        StickerContentProvider.refreshStickerPack(stickerPack);
        try {
            // If the WhatsApp add throws on the first attempt, every image is downloaded again and
            // publishing runs once more; after that a failure is logged like a success.
            WhatsAppHelper.addStickerPackToWhatsApp(this, stickerPack);
            onPackAddedToWhatsApp(this.stickerPack.identifier, this.stickerPack.name);
            recordFreePackDownload();
        } catch (Exception e) {
            if (retryingDownload) {
                retryingDownload = false;
                DialogHelper.showLoading(this, "");
                downloadTrayImage(StickerRepository.findStickerPackByIdentifier(realm, this.stickerPack.identifier), true);
            } else {
                onPackAddedToWhatsApp(this.stickerPack.identifier, this.stickerPack.name);
                recordFreePackDownload();
            }
        }
    }

    /**
     * WhatsApp answers the add request on its own screen; whether the pack was taken is read back
     * through PackStatusChecker when this screen resumes.
     */
    private void onPackAddedToWhatsApp(String identifier, String name) {
        Log.d(TAG, "Pack " + identifier + " (" + name + ") sent to WhatsApp");
    }

    private void pickFromGallery() {
        try {
            // ACTION_PICK over MediaStore images; if no app can handle it the exception shows a
            // toast.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, requestPickImage);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.no_app), Toast.LENGTH_LONG).show();
        }
    }

    private void captureFromCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a camera app the request only logs.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }
            // If the file could not be created, nothing is launched and no message is shown.
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this, "com.spacemushrooms.stickery.provider", photoFile);
                cameraImageFile = photoFile;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, requestTakePhoto);
            }
        } else {
            Log.d("DetailsActivity", "Cant resolve with packageManager...");
        }
    }

    private File createImageFile() throws IOException {
        // Prefix "JPEG_", a 14-digit timestamp and "_"; createTempFile adds a unique part and
        // ".jpg".
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Reads the MediaStore DATA column of the first row. Any exception, such as a null cursor or
     * no rows, returns null, and the cursor is closed in finally.
     */
    public String getPathFromUri(Uri contentUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(contentUri, projection, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Static with a WeakReference so a pending check does not keep a finished activity alive.
     */
    private static class PackLoaderTask extends AsyncTask<String, Void, Boolean> {

        private final WeakReference<DetailPackActivity> activityRef;

        PackLoaderTask(DetailPackActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Boolean doInBackground(String... params) {
            DetailPackActivity activity = this.activityRef.get();
            // The activity is gone, so no check is made.
            if (activity == null) return false;

            String packId = params[0];
            return PackStatusChecker.isStickerPackAdded(activity, packId);
        }

        @Override
        protected void onPostExecute(Boolean added) {
            DetailPackActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.setAddedToWhatsApp(added);
            }
        }
    }
}
