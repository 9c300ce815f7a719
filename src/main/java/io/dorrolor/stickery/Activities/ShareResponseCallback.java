/*
 * Receives the backend's reply to DetailPackActivity's share-pack upload and turns it into a
 * stored share_id plus a share chooser on that activity.
 */
package io.dorrolor.stickery.Activities;

import android.util.Log;

import com.spacemushrooms.stickery.R;

import app.purchase.DialogHelper;

import io.dorrolor.stickery.Models.SharePackResponseAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the share-pack reply. Only a reply where response.body() is non-null stores share_id and
 * opens the share chooser. A failure shows the retry alert.
 */
class ShareResponseCallback implements Callback<SharePackResponseAPI> {
    final DetailPackActivity activity;

    ShareResponseCallback(DetailPackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call<SharePackResponseAPI> call, Throwable t) {
        DialogHelper.showAlert(activity, activity.getResources().getString(R.string.error_on_share_pack_retry));
    }

    @Override
    public void onResponse(Call<SharePackResponseAPI> call, Response<SharePackResponseAPI> response) {
        // The loading dialog shown by sharePack closes on every reply, success or not.
        DialogHelper.dismissLoading();
        Log.d("DetailsPackActivity", "" + response.toString());
        if (response.body() != null) {
            activity.runOnUiThread(() -> saveShareResponse(response));
        } else {
            DialogHelper.showAlert(activity, activity.getResources().getString(R.string.error_on_share_pack_retry));
        }
    }

    private void saveShareResponse(Response<SharePackResponseAPI> response) {
        // Writes the activity's realm and pack fields directly, which is why it runs on the UI
        // thread; share_id is committed before the chooser opens with share_url.
        activity.realm.beginTransaction();
        activity.stickerPack.share_id = response.body().share_id;
        activity.realm.commitTransaction();
        activity.shareStickerPackUrl(response.body().share_url);
    }
}
