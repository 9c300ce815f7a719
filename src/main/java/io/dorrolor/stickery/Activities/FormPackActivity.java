/*
 * Creates a new own sticker pack, or edits an existing one when the intent carries "pack_id".
 * bindFormTexts sets the titles and, when editing, prefills the fields. On submit, the trimmed
 * name and author are validated and written inside one realm transaction. The pack identifier is
 * then returned to the caller with RESULT_OK. Invalid input keeps the screen open and shows an
 * alert.
 */
package io.dorrolor.stickery.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.spacemushrooms.stickery.R;

import base.BaseActivity;

import app.purchase.DialogHelper;

import data.StickerRepository;

import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.TypefacedButton;
import io.dorrolor.stickery.Views.TypefacedTextView;
import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class FormPackActivity extends BaseActivity {

    ImageViewButton backButton;
    /**
     * Null means create mode. It is set only in onCreate from the "pack_id" extra.
     */
    StickerPack stickerPack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_pack);

        if (getIntent().hasExtra("pack_id")) {
            String packId = this.getIntent().getExtras().getString("pack_id", null);
            stickerPack = StickerRepository.findStickerPackByIdentifier(realm, packId);
        }

        EditText packName = findViewById(R.id.packName);
        EditText authorName = findViewById(R.id.packAuthor);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener((v) -> onBackClicked(v));
        // The listener captures the EditTexts found here; bindFormTexts looks the same views up
        // again on its own.
        findViewById(R.id.create).setOnClickListener((v) -> savePack(packName, authorName, v));

        // Must run after stickerPack is resolved, because it picks the edit or create titles from
        // it.
        bindFormTexts();
    }

    private void onBackClicked(View view) {
        this.finish();
    }

    private void savePack(EditText packName, EditText authorName, View view) {
        // The trimmed text is written back to the fields so validation and saving use it. For
        // example, "  Cats " becomes "Cats", which has length 4.
        packName.setText(packName.getText().toString().trim());
        authorName.setText(authorName.getText().toString().trim());
        // Both fields must be 1 to 100 characters after trimming. A 101-character name or an
        // all-space author fails.
        if (packName.getText().toString().length() > 0 && authorName.getText().toString().length() > 0 &&
                packName.getText().toString().length() <= 100 && authorName.getText().toString().length() <= 100) {
            realm.beginTransaction();

            // Produces a 14-digit stamp in local time, with seconds as the finest unit.
            String currentTimeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
            // Built on every save but used only for a new pack. The random UUID keeps identifiers
            // distinct even for packs made in the same second.
            String packIdentifier = "com.spacemushrooms.stickery-" + UUID.randomUUID().toString() + "-" + currentTimeStamp;

            if (stickerPack != null)  {
                stickerPack.name = packName.getText().toString();
                stickerPack.setPublisher(authorName.getText().toString());
                stickerPack.updateDataVersion();
            } else {
                // createObject takes the identifier as the primary key and requires the
                // transaction opened above.
                StickerPack newStickerPack = realm.createObject(StickerPack.class, packIdentifier);
                newStickerPack.name = packName.getText().toString();
                newStickerPack.setPublisher(authorName.getText().toString());
                // A new pack starts with no tray image and an empty sticker list, and is marked as
                // own and editable.
                newStickerPack.trayImageFile = "";
                newStickerPack.isOwn = true;
                newStickerPack.isEditable = true;
                newStickerPack.stickers = new RealmList<>();

                // The link and contact fields receive the same fixed values for every new pack.
                newStickerPack.iosAppStoreLink = "https://itunes.apple.com/app/sticker-app/id0000000000";
                newStickerPack.androidPlayStoreLink = "https://play.google.com/store/apps/details?id=com.example.stickers";
                newStickerPack.privacy_policy_website = "https://docs.example/privacy-policy";
                newStickerPack.license_agreement_website = "https://www.company.example/en/legal";
                newStickerPack.publisher_website = "https://www.stickers.example/";
                newStickerPack.publisher_email = "developer@mail.example";
                newStickerPack.updateDataVersion();
            }
            realm.commitTransaction();

            Intent returnIntent = new Intent();
            // An edited pack keeps its identifier; packIdentifier names only a new pack.
            returnIntent.putExtra("packId", stickerPack != null ? stickerPack.identifier : packIdentifier);
            setResult(RESULT_OK, returnIntent);
            this.finish();

        } else {
            // One message covers both empty and over-long fields.
            DialogHelper.showAlert(this, getResources().getString(R.string.fill_the_fields));
        }


    }

    /**
     * Looks up its own copies of the views, so it can run independently of the listeners set in
     * onCreate.
     */
    private void bindFormTexts() {
        TypefacedTextView title = findViewById(R.id.title);
        TypefacedButton create = findViewById(R.id.create);
        EditText packName = findViewById(R.id.packName);
        EditText authorName = findViewById(R.id.packAuthor);

        if (stickerPack != null) {
            title.setText(getString(R.string.edit_stickers_pack));
            create.setText(getString(R.string.update_pack));
            packName.setText(stickerPack.name);
            authorName.setText(stickerPack.getPublisher());
        } else {
            title.setText(getString(R.string.new_stickers_pack));
            create.setText(getString(R.string.create_pack));
        }

    }


}
