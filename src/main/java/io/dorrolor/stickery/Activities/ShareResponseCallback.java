package io.dorrolor.stickery.Activities;

import android.util.Log;

import com.spacemushrooms.stickery.R;

import app.purchase.DialogHelper;

import io.dorrolor.stickery.Models.SharePackResponseAPI;

import p9.b_2;
import p9.d_2;
import p9.s_2;

/**
 * Handles the share-pack reply. Only a reply where response.a() is non-null stores share_id and
 * opens the share chooser. A failure shows the retry alert.
 */
class ShareResponseCallback implements d_2<SharePackResponseAPI> {
    final DetailPackActivity activity;

    ShareResponseCallback(DetailPackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(b_2<SharePackResponseAPI> call, Throwable t) {
        DialogHelper.showAlert(activity, activity.getResources().getString(R.string.error_on_share_pack_retry));
    }

    @Override
    public void b(b_2<SharePackResponseAPI> call, s_2<SharePackResponseAPI> response) {
        DialogHelper.dismissLoading();
        Log.d("DetailsPackActivity", "" + response.toString());
        if (response.a() != null) {
            // The Realm write has to run on the main thread, where the activity's realm lives.
            activity.runOnUiThread(() -> saveShareResponse(response));
        }
    }

    private void saveShareResponse(s_2<SharePackResponseAPI> response) {
        activity.realm.beginTransaction();
        activity.stickerPack.realmSet$share_id(response.a().share_id);
        activity.realm.commitTransaction();
        activity.shareStickerPackUrl(response.a().share_url);
    }
}
