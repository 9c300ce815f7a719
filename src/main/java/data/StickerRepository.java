/*
 * Static Realm queries and the item lists of the studio screens. The caller passes the Realm.
 * Single finders return the first match through findFirst, or null when none matches. List finders
 * return Realm results tied to that Realm, so they are read while it is open, as BaseActivity
 * keeps it for the activity's life. Each catalog call builds new StudioItem objects and passes
 * them through catalog, which stamps the item type on each one.
 */
package data;

import io.dorrolor.stickery.Models.Artist;
import io.dorrolor.stickery.Models.Category;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Models.StudioItem;
import io.dorrolor.stickery.Models.StudioItemType;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import filters.ImageFilter;

/**
 * Queries on the local Realm store, and the item catalogs the studio screens show.
 */
public class StickerRepository {

    public static StickerPack findStickerPackByIdentifier(Realm realm, String identifier) {
        // Matches on the string identifier, which WhatsApp also receives as the pack id; an
        // unknown identifier gives null.
        return realm.where(StickerPack.class).equalTo("identifier", identifier).findFirst();
    }

    public static StickerPack findStickerPackById(Realm realm, int id) {
        // Matches on the numeric id, not on the string identifier above.
        return realm.where(StickerPack.class).equalTo("id", id).findFirst();
    }

    public static StickerPack findStickerPackByShareId(Realm realm, String shareId) {
        // The query uses the stored field name "share_id" as spelled here.
        return realm.where(StickerPack.class).equalTo("share_id", shareId).findFirst();
    }

    public static Sticker findStickerById(Realm realm, int id) {
        return realm.where(Sticker.class).equalTo("id", id).findFirst();
    }

    public static Artist findArtistById(Realm realm, int id) {
        return realm.where(Artist.class).equalTo("id", id).findFirst();
    }

    /** Every stored category, in ascending `order`. */
    public static List<Category> findCategories(Realm realm) {
        // sort with only a field name orders ascending, so a lower order value comes first.
        return realm.where(Category.class).sort("order").findAll();
    }

    public static Category findCategoryById(Realm realm, int id) {
        return realm.where(Category.class).equalTo("id", id).findFirst();
    }

    /** Packs the user made or imported. */
    public static List<StickerPack> findOwnedStickerPacks(Realm realm) {
        // This query and the next split packs on the isOwn flag, true here and false below.
        return realm.where(StickerPack.class).equalTo("isOwn", true).findAll();
    }

    /** Packs that came from the server catalog. */
    public static List<StickerPack> findUnownedStickerPacks(Realm realm) {
        return realm.where(StickerPack.class).equalTo("isOwn", false).findAll();
    }

    // Studio catalogs
    // Each item_image names a drawable; shape_image_name a PNG drawable read as a bitmap; font a
    // file in assets/fonts.

    private static ArrayList<StudioItem> catalog(StudioItemType type, StudioItem... items) {
        // The type is written into the passed items in place, so every item's type is set before
        // any list holds them.
        for (StudioItem item : items) {
            item.type = type;
        }
        // Arrays.asList is fixed-size, so the copy into an ArrayList lets callers add or remove
        // items.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static ArrayList<StudioItem> createShapeItems() {
        // Each shape's name is passed both as its id and as the fifth argument.
        return catalog(StudioItemType.SHAPE,
                new StudioItem("shape_circle", "Circle", null, null, "shape_circle", false),
                new StudioItem("shape_heart", "Heart", null, null, "shape_heart", false),
                new StudioItem("shape_square", "Square", null, null, "shape_square", false),
                new StudioItem("shape_star", "Star", null, null, "shape_star", true),
                new StudioItem("shape_hexagon", "Hexagon", null, null, "shape_hexagon", true));
    }

    /** Colours of the sticker's border. */
    public static ArrayList<StudioItem> createColorItems() {
        // The third argument is the colour as a hex string.
        return catalog(StudioItemType.COLOR,
                new StudioItem("color_white", "White", "#FFFFFF", null, null, false),
                new StudioItem("color_black", "Black", "#000000", null, null, false),
                new StudioItem("color_yellow", "Yellow", "#FFEB3B", null, null, false),
                new StudioItem("color_red", "Red", "#F44336", null, null, true),
                new StudioItem("color_blue", "Blue", "#2196F3", null, null, true),
                new StudioItem("color_pink", "Pink", "#E91E63", null, null, true));
    }

    /** Colours of a text and of its outline; the first (no colour) makes it transparent. */
    public static ArrayList<StudioItem> createTextColorItems() {
        // The first item has no hex string; the other items carry hex strings, as in the border
        // colours.
        return catalog(StudioItemType.TEXT_COLOR,
                new StudioItem("color_none", "None", null, null, null, false),
                new StudioItem("color_white", "White", "#FFFFFF", null, null, false),
                new StudioItem("color_black", "Black", "#000000", null, null, false),
                new StudioItem("color_red", "Red", "#F44336", null, null, false),
                new StudioItem("color_yellow", "Yellow", "#FFEB3B", null, null, false),
                new StudioItem("color_blue", "Blue", "#2196F3", null, null, true),
                new StudioItem("color_green", "Green", "#4CAF50", null, null, true),
                new StudioItem("color_purple", "Purple", "#9C27B0", null, null, true));
    }

    public static ArrayList<StudioItem> createFontItems() {
        // All three fonts share the id "font_item", so only the file name tells them apart.
        return catalog(StudioItemType.FONT,
                new StudioItem("font_item", "Lato", null, "lato-black.ttf", null, false),
                new StudioItem("font_item", "Serif", null, "dejavu-serif-bold.ttf", null, false),
                new StudioItem("font_item", "Mono", null, "dejavu-sans-mono-bold.ttf", null, true));
    }

    /** Widths of the sticker's border, in pixels of the 512 px sticker. */
    public static ArrayList<StudioItem> createBorderItems() {
        // The third argument is the width, from 0 for "None" up to 20.
        return catalog(StudioItemType.BORDER,
                new StudioItem("border_none", "None", 0, false),
                new StudioItem("border_thin", "Thin", 4, false),
                new StudioItem("border_medium", "Medium", 8, false),
                new StudioItem("border_thick", "Thick", 14, true),
                new StudioItem("border_extra", "Extra", 20, true));
    }

    /** The first item (no filter) brings back the original colours. */
    public static ArrayList<StudioItem> createFilterItems() {
        // The cast on null selects the constructor that takes an ImageFilter; that item has no
        // filter to apply.
        return catalog(StudioItemType.FILTER,
                new StudioItem("filter_none", "Original", (ImageFilter) null, false),
                new StudioItem("filter_grayscale", "Gray", ImageFilter.GRAYSCALE, false),
                new StudioItem("filter_sepia", "Sepia", ImageFilter.SEPIA, false),
                new StudioItem("filter_warm", "Warm", ImageFilter.WARM, false),
                new StudioItem("filter_cool", "Cool", ImageFilter.COOL, false),
                new StudioItem("filter_vivid", "Vivid", ImageFilter.VIVID, true),
                new StudioItem("filter_vintage", "Vintage", ImageFilter.VINTAGE, true),
                new StudioItem("filter_noir", "Noir", ImageFilter.NOIR, true));
    }

    /** Images to add on a sticker; image-only items are pro. */
    public static ArrayList<StudioItem> createOrnamentItems() {
        // These items use the one-argument constructor; catalog still sets their type.
        return catalog(StudioItemType.ORNAMENT,
                new StudioItem("ornament_heart"),
                new StudioItem("ornament_star"),
                new StudioItem("ornament_crown"),
                new StudioItem("ornament_sparkle"),
                new StudioItem("ornament_flower"));
    }
}
