/*
 * A callback through which the pack adapters pass a tapped StickerPack to their owner.
 */
package app.stickers.ui;

import io.dorrolor.stickery.Models.StickerPack;

public interface OnPackClickListener {
    void onPackClick(StickerPack pack);
}
