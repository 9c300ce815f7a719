// Stand-in for the WhatsApp host app, which can't be had here: the screen that takes
// com.whatsapp.intent.action.ENABLE_STICKER_PACK. It reads the pack through the sending app's
// provider (metadata, stickers, then every sticker file and the tray icon), refuses a pack with
// fewer than 3 stickers or an unreadable file (RESULT_CANCELED with a "validation_error" extra),
// and otherwise remembers the pack for WhitelistProvider and answers RESULT_OK.
package whatsapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AddStickerPackActivity extends Activity {

    public static final String ACTION = "com.whatsapp.intent.action.ENABLE_STICKER_PACK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String authority = getIntent().getStringExtra("sticker_pack_authority");
        String identifier = getIntent().getStringExtra("sticker_pack_id");
        String error;
        try {
            error = validate(authority, identifier);
        } catch (Exception e) {
            error = e.toString();
        }
        if (error == null) {
            WhitelistProvider.add(authority, identifier);
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra("validation_error", error));
        }
        finish();
    }

    /** Returns null when the pack can be added, else why not. */
    private String validate(String authority, String identifier) {
        if (authority == null || identifier == null) return "no sticker_pack_authority or sticker_pack_id";
        Uri base = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();
        String trayIcon;
        try (Cursor pack = getContentResolver().query(base.buildUpon().appendPath("metadata").appendPath(identifier).build(), null, null, null, null)) {
            if (pack == null || !pack.moveToFirst()) return "no pack " + identifier;
            trayIcon = pack.getString(pack.getColumnIndexOrThrow("sticker_pack_icon"));
        }
        List<String> files = new ArrayList<>();
        try (Cursor stickers = getContentResolver().query(base.buildUpon().appendPath("stickers").appendPath(identifier).build(), null, null, null, null)) {
            while (stickers != null && stickers.moveToNext()) {
                files.add(stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
            }
        }
        if (files.size() < 3) return "a pack needs at least 3 stickers, this one has " + files.size();
        files.add(trayIcon);
        for (String file : files) {
            if (file == null || !isReadableImage(base.buildUpon().appendPath("stickers_asset").appendPath(identifier).appendPath(file).build())) {
                return "unreadable file " + file;
            }
        }
        return null;
    }

    private boolean isReadableImage(Uri uri) {
        try (AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
             InputStream in = descriptor.createInputStream()) {
            return BitmapFactory.decodeStream(in) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
