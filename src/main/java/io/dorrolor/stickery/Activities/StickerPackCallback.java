/*
 * Finishes a shared-link load by downloading the full artist pack, saving it into the home
 * activity's realm and opening its detail screen. It reaches HomeActivity through the
 * ArtistPackCallback that created it. Failures and empty bodies clear the intent's link data and
 * show an alert.
 */
package io.dorrolor.stickery.Activities;

import com.spacemushrooms.stickery.R;

import app.purchase.DialogHelper;

import data.StickerRepository;

import io.dorrolor.stickery.Models.StickerPack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class StickerPackCallback implements Callback<StickerPack> {
    final ArtistPackCallback artistCallback;

    StickerPackCallback(ArtistPackCallback artistCallback) {
        this.artistCallback = artistCallback;
    }

    @Override
    public void onFailure(Call<StickerPack> call, Throwable t) {
        artistCallback.homeActivity.getIntent().setData(null);
        DialogHelper.showAlert(artistCallback.homeActivity, artistCallback.homeActivity.getResources().getString(R.string.no_internet));
    }

    @Override
    public void onResponse(Call<StickerPack> call, Response<StickerPack> response) {
        // Realm writes and dialogs must happen on the UI thread, so handling is posted there.
        artistCallback.homeActivity.runOnUiThread(() -> handlePackResponse(response));
    }

    private void handlePackResponse(Response<StickerPack> response) {
        if (response.body() != null) {
            StickerPack stickerPack = response.body();
            // Looking up by identifier decides between update and insert, so a repeated download
            // refreshes the existing row instead of creating a second one with the same primary
            // key.
            StickerPack localPack = StickerRepository.findStickerPackByIdentifier(artistCallback.homeActivity.realm, stickerPack.identifier);

            // Both branches share one transaction, which createObject and updateFromObject need
            // for their writes.
            artistCallback.homeActivity.realm.beginTransaction();
            if (localPack != null) {
                localPack.updateFromObject(artistCallback.homeActivity.realm, stickerPack);
            } else {
                StickerPack newPack = artistCallback.homeActivity.realm.createObject(StickerPack.class, stickerPack.identifier);
                newPack.updateFromObject(artistCallback.homeActivity.realm, stickerPack);
            }
            artistCallback.homeActivity.realm.commitTransaction();

            // Passing the downloaded object works because openPackDetail only forwards its
            // identifier, which the saved row shares.
            artistCallback.homeActivity.openPackDetail(stickerPack);
        } else {
            // A null body covers server errors as well as empty replies.
            DialogHelper.showAlert(artistCallback.homeActivity, artistCallback.homeActivity.getString(R.string.error_loading_pack));
            artistCallback.homeActivity.getIntent().setData(null);
        }
    }
}
