/*
 * Resolves a shared pack link once the artist-pack lookup started by HomeActivity returns. A
 * non-artist result opens the import screen. An artist pack opens its detail screen from the local
 * store when its update stamps match; otherwise a full download is started and handled by
 * StickerPackCallback, which reaches the activity through this object. Failures and empty bodies
 * clear the intent's link data and show an alert.
 */
package io.dorrolor.stickery.Activities;

import com.spacemushrooms.stickery.R;

import app.purchase.DialogHelper;

import data.ApiClient;
import data.StickerRepository;

import io.dorrolor.stickery.Models.ArtistPackAPI;
import io.dorrolor.stickery.Models.StickerPack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ArtistPackCallback implements Callback<ArtistPackAPI> {
    /**
     * Package-visible so StickerPackCallback can reach the activity, its realm and its dialogs
     * through this callback.
     */
    final HomeActivity homeActivity;
    final String lastPathSegment;

    ArtistPackCallback(HomeActivity homeActivity, String lastPathSegment) {
        this.homeActivity = homeActivity;
        this.lastPathSegment = lastPathSegment;
    }

    @Override
    public void onFailure(Call<ArtistPackAPI> call, Throwable t) {
        homeActivity.loadingFromLink = false;
        // Clearing the link data stops onResume and showNoInternet from treating the same link as
        // still pending.
        homeActivity.getIntent().setData(null);
        DialogHelper.showAlert(homeActivity, homeActivity.getResources().getString(R.string.no_internet));
    }

    @Override
    public void onResponse(Call<ArtistPackAPI> call, Response<ArtistPackAPI> response) {
        homeActivity.loadingFromLink = false;
        // The handler touches views and the activity's realm, so it is posted to the UI thread.
        homeActivity.runOnUiThread(() -> handleArtistResponse(response, lastPathSegment));
    }

    private void handleArtistResponse(Response<ArtistPackAPI> response, String packShareIdentifier) {
        ArtistPackAPI artistPack = response.body();
        if (artistPack != null && !artistPack.is_artist) {
            homeActivity.openImportPack(packShareIdentifier);
        } else if (artistPack != null) {
            StickerPack stickerPack = StickerRepository.findStickerPackById(homeActivity.realm, artistPack.id);
            // A stored pack is reused only when updated_at equals updated_at_local. A missing
            // local pack or differing stamps both lead to a fresh download.
            if (stickerPack != null && stickerPack.updated_at.equals(stickerPack.updated_at_local)) {
                homeActivity.openPackDetail(stickerPack);
            } else {
                ApiClient.getService().getStickerPack(artistPack.id)
                        .enqueue(new StickerPackCallback(this));
            }
        } else {
            // Retrofit gives a null body for error responses too, so server errors land here as
            // well as empty replies.
            DialogHelper.showAlert(homeActivity, homeActivity.getString(R.string.error_loading_pack));
            homeActivity.getIntent().setData(null);
        }
    }
}
