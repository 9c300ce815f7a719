/*
 * One stored page of a pack listing, with its page number, the total page count and the packs on
 * that page. updateFromObject rebuilds the page's list from received packs, reusing stored packs
 * by identifier. cascadeDelete deletes every pack on the page, then the page itself.
 */
package io.dorrolor.stickery.Models;

import data.StickerRepository;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

public class StickerPacksAPI extends RealmObject {

    public int page;
    public int number_of_pages;
    public RealmList<StickerPack> packs;

    /**
     * Works from the last index down, as StickerPack.cascadeDelete does with its stickers.
     */
    public void cascadeDelete() {
        int size = this.packs.size();
        for (int i = size - 1; i >= 0; i--) {
            this.packs.get(i).cascadeDelete();
        }
        this.deleteFromRealm();
    }

    public void updateFromObject(Realm realm, StickerPacksAPI packsAPI) {
        this.page = packsAPI.page;
        this.number_of_pages = packsAPI.number_of_pages;
        this.packs = new RealmList<>();
        for (StickerPack pack : packsAPI.packs) {
            StickerPack localPack = StickerRepository.findStickerPackByIdentifier(realm, pack.identifier);
            if (localPack == null) {
                // Create
                localPack = realm.createObject(StickerPack.class, pack.identifier);
                localPack.updateFromObject(realm, pack);
            } else {
                // Update
                localPack.updateFromObject(realm, pack);
            }
            // Save in current page
            this.packs.add(localPack);
        }
    }
}
