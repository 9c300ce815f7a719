/*
 * Shows a sticker pack shared by share id and imports it into the local Realm database, or updates
 * the local copy when a pack with that share id is already stored. onCreate reads the "share_id"
 * extra and checks Realm for an existing copy. It then sets up a three-column grid and fetches the
 * pack through ApiClient, and the response fills the pack field and the sticker list. On import, a
 * pack with an hq_tray_url first has that image downloaded with Glide, its tray file names stored
 * and the files written on a background thread; then an async Realm transaction saves the pack.
 * onImportClick reads pack, which is set only in the network callback.
 */
package io.dorrolor.stickery.Activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.spacemushrooms.stickery.R;

import app.stickers.ui.PackDetailAdapter;

import app.purchase.DialogHelper;
import app.purchase.ImageFiles;

import base.BaseActivity;

import data.ApiClient;
import data.StickerRepository;

import io.dorrolor.stickery.Models.StickerPack;
import io.realm.Realm;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImportPackActivity extends BaseActivity {

    private PackDetailAdapter adapter;

    private StickerPack pack;
    private String shareId;
    private Button importButton;
    /**
     * Set once in onCreate from the Realm lookup; it chooses update or create in saveStickerPack
     * and changes the button text.
     */
    private boolean alreadyImported = false;
    private RecyclerView stickersList;

    private void onCloseClick(View v) {

        finish();
    }

    private void onImportClick(View v) {

        // The dialog stays up until onImportSuccess dismisses it once the Realm write succeeds.
        DialogHelper.showLoading(this, "");

        if (pack.hq_tray_url != null) {
            downloadTrayImages(pack);
        } else {
            importPackAsync();
        }
    }

    /**
     * Runs inside executeTransactionAsync, so it must use the background Realm r, not the
     * activity's realm. When alreadyImported is false, a pack with identifier X becomes a new
     * Realm object with primary key X, and its fields are then copied from pack.
     */
    private void saveStickerPack(Realm r) {

        if (alreadyImported) {
            StickerPack localPack = StickerRepository.findStickerPackByShareId(r, shareId);
            localPack.updateFromImported(r, pack);
        } else {
            StickerPack localPack = r.createObject(StickerPack.class, pack.identifier);
            localPack.updateFromImported(r, pack);
        }
    }

    private void onImportSuccess() {

        DialogHelper.dismissLoading();
        finish();
    }

    private void downloadTrayImages(final StickerPack pack) {

        Glide.with(this)
                .asBitmap()
                .load(pack.hq_tray_url)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
                        // Copied into final locals so that the background Runnable writes files
                        // under the same names that are stored on the pack.
                        final String identifier = pack.identifier;
                        // Both names come from the same URL with different suffixes, so the
                        // thumbnail and the HQ webp get separate files.
                        final String fileName = ImageFiles.buildFileName(pack.hq_tray_url, "-tray");
                        final String hqFileName = ImageFiles.buildFileName(pack.hq_tray_url, "-hq-tray");

                        // The file names and data version are written on the UI thread's realm
                        // before the files themselves exist on disk.
                        realm.beginTransaction();

                            pack.trayImageFile = fileName;
                            pack.hqTrayImageFile = hqFileName;
                            pack.updateDataVersion();

                        realm.commitTransaction();

                        // The disk writes run off the UI thread; startImport is posted back
                        // because the async transaction is started from the activity's realm,
                        // which belongs to the UI thread.
                        Runnable saveTrayFiles = () -> {
                            ImageFiles.saveThumbnail(resource, identifier, fileName);
                            ImageFiles.saveStickerWebp(resource, identifier, hqFileName);

                            runOnUiThread(() -> {
                                startImport();
                            });
                        };

                        Thread saveThread = new Thread(saveTrayFiles);
                        saveThread.start();
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    // Without the HQ tray the import still runs: it makes the tray files from the
                    // pack's own image data.
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        startImport();
                    }

                    private void startImport(){
                        importPackAsync();
                    }
                });
    }

    private void importPackAsync() {
        // The write runs in the background on its own Realm r. The success callback runs on this
        // thread, hides the loading dialog and closes the screen; a failed write is alerted.
        realm.executeTransactionAsync(
                (Realm r) -> saveStickerPack(r),
                () -> onImportSuccess(),
                (Throwable e) -> DialogHelper.showAlert(this, getString(R.string.error_occurred))
        );
    }

    private void showStickers() {

        // The adapter is created only once the pack has arrived, and it shares the activity's
        // realm.
        adapter = new PackDetailAdapter(this, pack.stickers, pack, pack.artist, realm, true, null);

        stickersList.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_pack);

        importButton = findViewById(R.id.importButton);

        findViewById(R.id.close).setOnClickListener(v -> onCloseClick(v));


        if (getIntent().hasExtra("share_id")) {

            shareId = getIntent().getStringExtra("share_id");
            // The same lookup by share id is repeated in saveStickerPack to find the object to
            // update.
            alreadyImported = StickerRepository.findStickerPackByShareId(this.realm, this.shareId) != null;



            if (alreadyImported) {
                importButton.setText(getResources().getString(R.string.update_pack));
            }

            stickersList = findViewById(R.id.stickersList);

            // With three columns, header-type rows (view types 0 and 1) return span 3 and fill a
            // row, and every other item returns 1, so stickers sit three to a row.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // This reads adapter, which showStickers assigns after the network response.
                    int viewType = adapter.getItemViewType(position);
                    // View types 0 and 1 take the whole row
                    if (
                            viewType == 0 ||
                            viewType == 1
                    ) {
                        return 3;
                    } else {
                        return 1;
                    }
                }
            });

            stickersList.setLayoutManager(layoutManager);

            // Each callback path below dismisses this dialog, either before closing or after
            // showing the stickers.
            DialogHelper.showLoading(this, getString(R.string.downloading_pack));

            ApiClient.getInstance()
                    .getSharedPack(shareId)
                    .enqueue(new Callback<StickerPack>() {
                        @Override
                        public void onFailure(Call<StickerPack> call, Throwable t) {
                            DialogHelper.dismissLoading();
                            finish();
                        }

                        @Override
                        public void onResponse(Call<StickerPack> call, Response<StickerPack> response) {

                            // Retrofit gives a null body for unsuccessful responses, and that case
                            // closes the screen just as a network failure does.
                            pack = response.body();

                            if (pack == null) {
                                DialogHelper.dismissLoading();
                                finish();
                                return;
                            }

                            showStickers();

                            DialogHelper.dismissLoading();
                        }
                    });

        } else {
            // With no share id there is nothing to fetch, so the screen closes at once.
            finish();
        }

        // The listener is attached in both branches, after the view lookups above.
        importButton.setOnClickListener(v -> onImportClick(v));
    }
}
