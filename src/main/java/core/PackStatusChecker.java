package core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.dorrolor.stickery.WhatsApp.StickerContentProvider;

/**
 * Asks WhatsApp's own provider whether it has added a pack of this app.
 */
public class PackStatusChecker {

    private static final String WHITELIST_AUTHORITY = "com.whatsapp.provider.sticker_whitelist_check";

    /**
     * False when WhatsApp is not there (no provider, or the query fails).
     */
    public static boolean isStickerPackAdded(Context context, String packId) {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(WHITELIST_AUTHORITY)
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
                .appendQueryParameter("identifier", packId)
                .build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        } catch (Exception e) {
            return false;
        }
    }
}
