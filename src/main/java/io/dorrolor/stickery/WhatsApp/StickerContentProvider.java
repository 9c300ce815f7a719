/*
 * A read-only content provider for sticker packs. UriMatcher maps each path to a code. query
 * answers the metadata and stickers paths with MatrixCursors filled from Realm. openAssetFile
 * returns read-only descriptors for image files that ImageFiles keeps, after checking that the
 * pack lists the file. Each call opens its own Realm instance and closes it in finally, so cursors
 * hold plain values copied out of Realm objects. Code that changes a pack calls notifyPackChanged,
 * directly or through refreshStickerPack, which notifies URIs the cursors' notification URIs
 * cover, so readers query again.
 */
package io.dorrolor.stickery.WhatsApp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import app.purchase.ImageFiles;
import data.StickerRepository;

import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.StickeryApp;
import io.realm.Realm;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The provider WhatsApp reads sticker packs through, answered from Realm and the files ImageFiles
 * keeps: content://AUTHORITY/metadata (every pack), metadata/<identifier> (one pack),
 * stickers/<identifier> (its stickers with their emojis) and stickers_asset/<identifier>/<file>
 * (a sticker file or the tray icon).
 */
public class StickerContentProvider extends ContentProvider {

    /**
     * Every URI the matcher accepts, and every URI packUri builds, uses this authority.
     */
    public static final String AUTHORITY = "com.spacemushrooms.stickery.stickercontentprovider";

    private static final String METADATA = "metadata";
    private static final String STICKERS = "stickers";
    private static final String STICKERS_ASSET = "stickers_asset";

    /**
     * Codes returned by MATCHER.match. NO_MATCH (-1) is none of them, so unknown paths fail the
     * checks in query, openAssetFile and getType.
     */
    private static final int METADATA_CODE = 1;
    private static final int METADATA_SINGLE_PACK_CODE = 2;
    private static final int STICKERS_CODE = 3;
    private static final int STICKERS_ASSET_CODE = 4;

    /**
     * Listed in the same order as the values in packsCursor's addRow; changing one means changing
     * the other.
     */
    private static final String[] PACK_COLUMNS = {
            "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
            "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version",
            "whatsapp_will_not_cache_stickers", "animated_sticker_pack"};
    private static final String[] STICKER_COLUMNS = {"sticker_file_name", "sticker_emoji"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, METADATA, METADATA_CODE);
        // Each * matches exactly one segment, so metadata/a/b matches nothing, and stickers_asset
        // needs exactly two segments after it.
        MATCHER.addURI(AUTHORITY, METADATA + "/*", METADATA_SINGLE_PACK_CODE);
        MATCHER.addURI(AUTHORITY, STICKERS + "/*", STICKERS_CODE);
        MATCHER.addURI(AUTHORITY, STICKERS_ASSET + "/*/*", STICKERS_ASSET_CODE);
    }

    /**
     * Tells readers of the pack (WhatsApp) that its metadata and stickers changed. Callers bump
     * imageDataVersion in their transaction first, so WhatsApp fetches the images again.
     */
    public static void notifyPackChanged(StickerPack pack) {
        ContentResolver resolver = StickeryApp.getAppContext().getContentResolver();
        // Both paths are notified for this identifier. A cursor registered on plain metadata is
        // reached too, because cursor observers also watch descendant URIs.
        resolver.notifyChange(packUri(METADATA, pack.identifier), null);
        resolver.notifyChange(packUri(STICKERS, pack.identifier), null);
    }

    /**
     * Called after the pack screen changed the stickers or the tray icon, and before the pack is
     * handed to WhatsApp. The provider reads Realm on every query, so notifying is all it needs.
     */
    public static void refreshStickerPack(StickerPack pack) {
        notifyPackChanged(pack);
    }

    private static Uri packUri(String path, String identifier) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath(path).appendPath(identifier).build();
    }

    @Override
    public boolean onCreate() {
        // Realm is opened per call: providers are created before the application sets it up.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = MATCHER.match(uri);
        // stickers_asset URIs name files, not rows, so query rejects them along with unmatched
        // URIs.
        if (code != METADATA_CODE && code != METADATA_SINGLE_PACK_CODE && code != STICKERS_CODE) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Everything read from Realm is copied into the cursor before finally closes this
        // instance.
        Realm realm = Realm.getDefaultInstance();
        try {
            if (code == METADATA_CODE) {
                // Owned packs come first, then unowned ones; the owned result is copied into a new
                // list so the second list can be appended.
                List<StickerPack> packs = new ArrayList<>(StickerRepository.findOwnedStickerPacks(realm));
                packs.addAll(StickerRepository.findUnownedStickerPacks(realm));
                return packsCursor(uri, packs);
            }
            // For both single-pack codes the identifier is the last segment. An unknown identifier
            // gives an empty cursor, not an error.
            StickerPack pack = StickerRepository.findStickerPackByIdentifier(realm, uri.getLastPathSegment());
            List<StickerPack> packs = new ArrayList<>();
            if (pack != null) packs.add(pack);
            if (code == METADATA_SINGLE_PACK_CODE) return packsCursor(uri, packs);

            MatrixCursor cursor = new MatrixCursor(STICKER_COLUMNS);
            if (pack != null) {
                for (Sticker sticker : pack.stickers) {
                    // Emojis are joined with commas: two emojis give "a,b", and none gives an
                    // empty string.
                    cursor.addRow(new Object[]{sticker.imageFileName, TextUtils.join(",", sticker.emojis)});
                }
            }
            // Registered on the query URI, so the stickers/<identifier> notification from
            // notifyPackChanged makes readers query again.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        } finally {
            realm.close();
        }
    }

    private Cursor packsCursor(Uri uri, List<StickerPack> packs) {
        // Each row follows PACK_COLUMNS order and ends with imageDataVersion and a 0 for each of
        // the cache and animated columns.
        MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
        for (StickerPack pack : packs) {
            // Stickers are static WEBP files that WhatsApp may cache until imageDataVersion changes.
            cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher, pack.trayImageFile,
                    pack.androidPlayStoreLink, pack.iosAppStoreLink, pack.publisher_email,
                    pack.publisher_website, pack.privacy_policy_website, pack.license_agreement_website,
                    pack.imageDataVersion, 0, 0});
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Opens a sticker file or the tray icon of a pack. Only file names the pack holds are opened.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != STICKERS_ASSET_CODE) throw new FileNotFoundException("Unknown URI: " + uri);
        // The segments are [stickers_asset, identifier, file]; the matcher has already ensured
        // there are exactly three.
        String identifier = uri.getPathSegments().get(1);
        String fileName = uri.getPathSegments().get(2);
        Realm realm = Realm.getDefaultInstance();
        try {
            StickerPack pack = StickerRepository.findStickerPackByIdentifier(realm, identifier);
            // Only the pack's tray file name or one of its sticker file names passes; any other
            // name is refused before ImageFiles builds a path from it.
            if (pack == null || !holdsFile(pack, fileName)) throw new FileNotFoundException("Not a file of the pack: " + uri);
        } finally {
            realm.close();
        }
        // Opened after Realm is closed. The descriptor starts at offset 0, and UNKNOWN_LENGTH
        // makes it run to the end of the file.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(ImageFiles.getCacheFile(identifier, fileName), ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(descriptor, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private static boolean holdsFile(StickerPack pack, String fileName) {
        if (fileName.equals(pack.trayImageFile)) return true;
        for (Sticker sticker : pack.stickers) {
            if (fileName.equals(sticker.imageFileName)) return true;
        }
        return false;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case METADATA_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + METADATA;
            case METADATA_SINGLE_PACK_CODE:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + METADATA;
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + STICKERS;
            case STICKERS_ASSET_CODE:
                // Only the extension decides: "tray.png" gives image/png, and every other name
                // gives image/webp.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider only reads; insert, delete and update all throw.
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
