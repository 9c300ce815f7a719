package io.dorrolor.stickery.Models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Category extends RealmObject {
    @PrimaryKey
    public int id;
    public int  format,
                order,
                narrow_limit,
                overall_limit;

    public String name;

    public StickerPacksAPI sticker_packs;

    /**
     * Copies every field except id. Must run inside a Realm write transaction, because it may
     * create a child object through realm.
     */
    public void updateFromObject(Realm realm, Category temp){
        name = temp.name;
        format = temp.format;
        order = temp.order;
        narrow_limit = temp.narrow_limit;
        overall_limit = temp.overall_limit;

        // A new row is created only when none is attached yet, so an existing child is updated in
        // place.
        if (this.sticker_packs==null)
            this.sticker_packs = realm.createObject(StickerPacksAPI.class);

        this.sticker_packs.updateFromObject(realm,temp.sticker_packs);

    }

    /**
     * Children go first, because this object's fields can't be read once it is deleted.
     */
    public void cascadeDelete(){
        if(this.sticker_packs!=null)this.sticker_packs.cascadeDelete();
        this.deleteFromRealm();
    }
}
