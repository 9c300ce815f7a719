/*
 * Realm-stored sticker holding order, emojis, tray-icon flag, image source and size; deleting it
 * also removes its cached image file through ImageFiles.
 */
package io.dorrolor.stickery.Models;

import app.purchase.ImageFiles;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Sticker extends RealmObject {
    public int id;

    public int order;

    public String imageFileName;

    public RealmList<String> emojis;

    public boolean is_tray_icon;
    public String image_data;
    public String image_url;
    public String sticker_pack_id;
    public long size;

    public void setSize(long size) { this.size = size; }
    /**
     * The cached file is deleted first because imageFileName cannot be read once deleteFromRealm
     * has run.
     */
    public void cascadeDelete(String path){
        ImageFiles.deleteCachedFile(path,imageFileName);
        this.deleteFromRealm();
    }

    public Sticker() {
    }

    public Sticker( String imageFileName, RealmList<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    /**
     * Joins the emojis in list order, so ["a","b"] gives "ab".
     */
    public String getEmojisString() {
        String emojiString = "";
        for(String e: emojis) {
            emojiString = emojiString.concat(e);
        }
        // Fall back to a white circle when the sticker has no emojis
        if(emojiString.equals(""))
            emojiString = "\u26aa\ufe0f";

        return emojiString;
    }

    /**
     * imageFileName, image_data and size keep their current values.
     */
    public void updateFromObject(Sticker temp){
        id = temp.id;
        order = temp.order;
        is_tray_icon = temp.is_tray_icon;
        sticker_pack_id = temp.sticker_pack_id;
        image_url = temp.image_url;
        emojis = temp.emojis;
    }
}
