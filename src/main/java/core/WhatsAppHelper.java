package core;

import android.app.Activity;
import android.content.Intent;

import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.WhatsApp.StickerContentProvider;

/**
 * Hands a pack to WhatsApp, which then reads it through StickerContentProvider.
 */
public class WhatsAppHelper {

    /** Matches none of the codes DetailPackActivity handles, so the result itself is ignored there. */
    private static final int ADD_PACK_REQUEST = 200;

    /**
     * Throws ActivityNotFoundException when no WhatsApp takes the intent.
     */
    public static void addStickerPackToWhatsApp(Activity activity, StickerPack pack) {
        Intent intent = new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", pack.identifier);
        intent.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY);
        intent.putExtra("sticker_pack_name", pack.name);
        activity.startActivityForResult(intent, ADD_PACK_REQUEST);
    }
}
