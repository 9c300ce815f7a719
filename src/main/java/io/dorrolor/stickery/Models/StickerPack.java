/*
 * A Realm-stored sticker pack, its sticker list and cached image files. Managed instances are
 * filled by updateFromObject from server data, or by updateFromImported from an imported pack that
 * carries base64 images. generateSharedPack goes the other way and builds an unmanaged copy with
 * images inlined as base64 for sharing. cascadeDelete removes the stickers, the tray files and the
 * pack itself. Both update methods create Realm objects, so they need an open write transaction on
 * the given Realm.
 */
package io.dorrolor.stickery.Models;

import android.graphics.Bitmap;

import com.spacemushrooms.stickery.R;

import data.StickerRepository;

import app.purchase.BitmapUtils;
import app.purchase.ImageFiles;
import app.purchase.ViewUtils;

import io.dorrolor.stickery.StickeryApp;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class StickerPack extends RealmObject {

    /**
     * Primary key; StickerPacksAPI passes it to createObject and looks packs up by it, and cached
     * image files are stored under this value.
     */
    @PrimaryKey
    public String identifier;
    public int id;
    public String unique_id;
    public String name;
    public String publisher;
    public String tray_image;
    public String hq_tray_url;
    public String tray_url;
    /**
     * Copied from server data only; nothing in this class keeps it equal to the sticker list size.
     */
    public int number_of_stickers;
    public String color;
    public Date created_at;
    public Date updated_at;

    public String iosAppStoreLink;

    public String androidPlayStoreLink;

    public String share_id;
    public String share_url;
    public int views;
    public int exports;
    public String telegram_url;
    public String telegramBotName;
    public String telegramBotURL;
    public String telegramBotUserId;
    /**
     * Set to the server's updated_at only when the received pack includes its stickers, so it
     * records when the local sticker list was last replaced.
     */
    public Date updated_at_local;
    public boolean addSeen;

    /**
     * Kept from earlier syncs when an incoming pack leaves it null.
     */
    public String unlock_method;

    /**
     * Cached file name of the tray thumbnail, resolved together with identifier by ImageFiles.
     */
    public String trayImageFile;
    public String hqTrayImageFile;

    /**
     * Numeric counter stored as text; updateDataVersion raises it on every update.
     */
    public String imageDataVersion;

    public boolean addedToWhatsApp;
    public boolean isEditable;
    public boolean isOwn;

    public String privacy_policy_website;
    public String license_agreement_website;
    public String publisher_website;
    public String publisher_email;

    public Artist artist;

    public RealmList<Sticker> stickers;

    /**
     * Stickers are deleted from the last index down, so that if a sticker delete removes the entry
     * from this list, the indexes not yet visited stay valid. The pack's own fields are read
     * before deleteFromRealm, because a Realm object can't be used after it is deleted.
     */
    public void cascadeDelete() {
        int size = this.stickers.size();
        for (int i = size - 1; i >= 0; i--) {
            this.stickers.get(i).cascadeDelete(this.identifier);
        }
        ImageFiles.deleteCachedFile(identifier, trayImageFile);
        ImageFiles.deleteCachedFile(identifier, hqTrayImageFile);
        this.deleteFromRealm();
    }

    /**
     * Builds a standalone pack that is not added to Realm. It copies only the identifier, name,
     * publisher and share_id, plus each sticker's order, tray flag and emojis. The tray image is
     * re-encoded as PNG and each sticker image as WEBP, read from the cache files under
     * identifier. The images are inlined as single-line base64 strings, so the result does not
     * rely on local files.
     */
    public StickerPack generateSharedPack() {
        StickerPack newPack = new StickerPack();
        newPack.identifier = this.identifier;
        newPack.name = this.name;
        newPack.publisher = this.publisher;
        String trayImageb64 = BitmapUtils.encodeBitmapToBase64(ImageFiles.loadBitmap(ImageFiles.getCacheFile(
                        identifier,
                        this.trayImageFile
                ).getPath()
        ), Bitmap.CompressFormat.PNG
        );
        // strip the line breaks from the encoded image
        trayImageb64 = trayImageb64.replace("\n", "");
        newPack.tray_image = trayImageb64;
        newPack.share_id = this.share_id;
        RealmList<Sticker> stickers = new RealmList<>();
        for (Sticker sticker : this.stickers) {
            Sticker newSticker = new Sticker();
            newSticker.order = sticker.order;
            newSticker.is_tray_icon = sticker.is_tray_icon;
            newSticker.emojis = sticker.emojis;

            String stickerImageB64 = BitmapUtils.encodeBitmapToBase64(ImageFiles.loadBitmap(ImageFiles.getCacheFile(
                            identifier,
                            sticker.imageFileName
                    )
                            .getPath()
            ), Bitmap.CompressFormat.WEBP);
            // strip the line breaks from the encoded image
            stickerImageB64 = stickerImageB64.replace("\n", "");
            newSticker.image_data = stickerImageB64;
            stickers.add(newSticker);
        }
        newPack.stickers = stickers;
        return newPack;
    }

    /**
     * Removes the suffix that setPublisher adds, cutting at the last opening parenthesis. The
     * space before it is kept, so "Ann (using X)" becomes "Ann ". Names without the marker are
     * returned as they are. publisher must be non-null.
     */
    public String getPublisher() {
        if (
                publisher.toLowerCase().contains("stickery)") && publisher.contains("(")
        ) {
            return publisher.substring(0, publisher.lastIndexOf("("));
        } else {
            return publisher;
        }
    }

    /**
     * Returns the first sticker flagged as the tray icon, or null if none is flagged.
     */
    public Sticker getTraySticker() {
        for (Sticker s : stickers) {
            if (s.is_tray_icon) {
                return s;
            }
        }
        return null;
    }

    /**
     * Appends " (<using> <app name>)" from string resources unless the lowercased name already
     * contains the marker text tested here. This keeps the suffix from being added twice when a
     * pack is updated again. The argument must be non-null.
     */
    public void setPublisher(String publisher) {
        if (
                !publisher.toLowerCase().contains("stickery)")
        ) {
            this.publisher = publisher.concat(
                    String.format(" (%s %s)",
                            StickeryApp.getAppContext().getString(R.string.using),
                            StickeryApp.getAppContext().getString(R.string.app_name)
                    )
            );
        } else {
            this.publisher = publisher;
        }
    }

    /**
     * "3" becomes "4". A value that is null, empty or not an integer, such as "abc", resets to
     * "1".
     */
    public void updateDataVersion() {
        if (imageDataVersion != null && !(imageDataVersion.equals(""))) {
            try {
                int version = Integer.parseInt(imageDataVersion);
                version += 1;
                imageDataVersion = String.valueOf(version);
            } catch (Exception e) {
                imageDataVersion = "1";
            }
        } else {
            imageDataVersion = "1";
        }
    }

    /**
     * Turns this pack into a user-owned copy of an imported pack. Base64 images that have no file
     * name yet are written to files under importedPack.identifier. The previous stickers are
     * deleted, and new managed stickers are created for the imported ones.
     */
    public void updateFromImported(Realm realm, StickerPack importedPack) {
        this.name = importedPack.name;
        this.setPublisher(importedPack.publisher);
        this.tray_image = importedPack.tray_image;
        this.tray_url = importedPack.tray_url;
        this.hq_tray_url = importedPack.hq_tray_url;
        this.hqTrayImageFile = importedPack.hqTrayImageFile;
        this.trayImageFile = importedPack.trayImageFile;
        this.isOwn = true;
        // One prefix names both the tray PNG and the HQ tray WEBP, so the two files written in one
        // import share it.
        String filePrefix = ViewUtils.generateId();
        String trayFileName = filePrefix + "-tray.png";
        // tray_image was just copied from the imported pack, so a thumbnail is written only when
        // that pack carries base64 data but no file name.
        if (trayImageFile == null && tray_image != null) {
            ImageFiles.saveThumbnail(BitmapUtils.decodeBase64Bitmap(importedPack.tray_image),
                    importedPack.identifier,
                    trayFileName);
            trayImageFile = trayFileName;
        }
        this.share_id = importedPack.share_id;
        this.share_url = importedPack.share_url;

        // let's delete the previous stickers
        if (this.stickers != null && this.stickers.size() > 0) {
            int size = this.stickers.size();
            for (int i = size - 1; i >= 0; i--) {
                this.stickers.get(i).cascadeDelete(this.identifier);
            }
        }

        this.iosAppStoreLink = "https://itunes.apple.com/app/example-app/id0000000000";
        this.androidPlayStoreLink = "https://play.google.com/store/apps/details?id=com.example.app";
        this.privacy_policy_website = "https://docs.example/privacy-policy";
        this.license_agreement_website = "https://company.example/en/legal";
        this.publisher_website = "https://app.example/";
        this.publisher_email = "developer@company.example";

        this.updateDataVersion();
        RealmList<Sticker> stickers = new RealmList<>();
        // realm.createObject requires an active write transaction.
        for (Sticker importedSticker : importedPack.stickers) {
            Sticker s = realm.createObject(Sticker.class);
            s.order = importedSticker.order;
            s.sticker_pack_id = this.identifier;
            s.is_tray_icon = importedSticker.is_tray_icon;
            s.emojis = importedSticker.emojis;
            s.image_url = importedSticker.image_url;

            //Save Image
            s.imageFileName = importedSticker.imageFileName;
            if (
                    importedSticker.imageFileName == null &&
                            importedSticker.image_data != null
            ) {
                String imageFileName = ViewUtils.generateId();
                s.imageFileName = imageFileName + ".webp";
                ImageFiles.saveStickerWebp(
                        BitmapUtils.decodeBase64Bitmap(importedSticker.image_data),
                        importedPack.identifier,
                        imageFileName + ".webp");
            }
            // The HQ tray comes from the first tray-flagged sticker with image data. Once
            // hqTrayImageFile is set, later stickers skip this branch.
            if (
                    hqTrayImageFile == null &&
                            importedSticker.is_tray_icon && importedSticker.image_data != null
            ) {
                String imageFileName = filePrefix + "-hq-tray.webp";
                ImageFiles.saveStickerWebp(BitmapUtils.decodeBase64Bitmap(importedSticker.image_data),
                        importedPack.identifier,
                        imageFileName);
                hqTrayImageFile = imageFileName;
            }
            stickers.add(s);
        }
        this.stickers = stickers;
    }

    /**
     * Merges server data into this pack. The core fields are always overwritten, while optional
     * ones are only overwritten when the incoming value is non-null. The artist and stickers are
     * matched by id against existing Realm objects, then updated or created.
     */
    public void updateFromObject(Realm realm, StickerPack stickerPack) {
        this.id = stickerPack.id;
        this.name = stickerPack.name;
        this.setPublisher(stickerPack.publisher);
        this.tray_url = stickerPack.tray_url;
        this.number_of_stickers = stickerPack.number_of_stickers;
        this.color = stickerPack.color;
        this.created_at = stickerPack.created_at;
        this.updated_at = stickerPack.updated_at;
        this.views = stickerPack.views;
        this.exports = stickerPack.exports;

        // Only when the received pack includes its stickers
        if (stickerPack.stickers != null) {
            this.updated_at_local = stickerPack.updated_at;
        }

        if (stickerPack.hq_tray_url != null) {
            hq_tray_url = stickerPack.hq_tray_url;
        }

        // It might not have a share id
        if (stickerPack.share_id != null) {
            share_id = stickerPack.share_id;
        }

        // It might not have a share url
        if (stickerPack.share_url != null) {
            share_url = stickerPack.share_url;
        }

        // It might not have a unlock method
        if (stickerPack.unlock_method != null) {
            unlock_method = stickerPack.unlock_method;
        }

        //It might not have an unique_id
        if (stickerPack.unique_id != null) {
            unique_id = stickerPack.unique_id;
        }

        if (stickerPack.telegram_url != null) {
            telegram_url = stickerPack.telegram_url;
        }

        this.iosAppStoreLink = "https://itunes.apple.com/app/example-app/id0000000000";
        this.androidPlayStoreLink = "https://play.google.com/store/apps/details?id=com.example.app";
        this.privacy_policy_website = "https://docs.example/privacy-policy";
        this.license_agreement_website = "https://company.example/en/legal";
        this.publisher_website = "https://app.example/";
        this.publisher_email = "developer@company.example";

        this.updateDataVersion();
        if (stickerPack.artist != null) {
            Artist artist = StickerRepository.findArtistById(realm, stickerPack.artist.id);
            if (artist == null) {
                // Create
                artist = realm.createObject(Artist.class);
                artist.updateFromObject(stickerPack.artist);
            } else {
                // Update
                artist.updateFromObject(stickerPack.artist);
            }
            // Set to the current pack
            this.artist = artist;
        }
        // Stickers that are missing from the received list are unlinked from the pack, but they
        // are not deleted here.
        if (stickerPack.stickers != null) {
            // Replace the list with the received stickers
            this.stickers = new RealmList<>();
            for (Sticker receivedSticker : stickerPack.stickers) {
                Sticker s = StickerRepository.findStickerById(realm, receivedSticker.id);
                if (s == null) {
                    // Create
                    s = realm.createObject(Sticker.class);
                    s.updateFromObject(receivedSticker);
                } else {
                    // Update
                    s.updateFromObject(receivedSticker);
                }
                // Set to the current pack
                this.stickers.add(s);
            }
        }
    }
}
