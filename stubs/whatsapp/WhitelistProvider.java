// Stand-in for the WhatsApp host app, which can't be had here: its provider
// com.whatsapp.provider.sticker_whitelist_check. is_whitelisted?authority=..&identifier=.. answers
// a "result" column, 1 for a pack AddStickerPackActivity added in this process, else 0.
package whatsapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class WhitelistProvider extends ContentProvider {

    public static final String AUTHORITY = "com.whatsapp.provider.sticker_whitelist_check";

    private static final Set<String> ADDED_PACKS = Collections.synchronizedSet(new HashSet<>());

    static void add(String authority, String identifier) {
        ADDED_PACKS.add(authority + "/" + identifier);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"is_whitelisted".equals(uri.getLastPathSegment())) throw new IllegalArgumentException("Unknown URI: " + uri);
        boolean added = ADDED_PACKS.contains(uri.getQueryParameter("authority") + "/" + uri.getQueryParameter("identifier"));
        MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
        cursor.addRow(new Object[]{added ? 1 : 0});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
