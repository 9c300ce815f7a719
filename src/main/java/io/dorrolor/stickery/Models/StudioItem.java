/*
 * A plain, non-persisted description of one item in the editing studio. It holds a preview image,
 * a name and a paid-only flag, plus the fields for its kind: color, font and shape for styled
 * items, a width, or an image filter.
 */
package io.dorrolor.stickery.Models;

import filters.ImageFilter;

public class StudioItem {
    public StudioItemType type;
    public String item_image;
    public String item_name;
    public int width;
    public String color;
    public String font;
    public String shape_image_name;
    public ImageFilter imageFilter;

    /**
     * Paid-only flag; the single-argument constructor defaults it to true.
     */
    public boolean isPro;

    /**
     * No constructor sets type, so callers must assign it.
     */
    public StudioItem(String item_image) {
        this.item_image = item_image;
        isPro = true;
    }

    /**
     * Fills the style fields and fixes width at 0.
     */
    public StudioItem(String item_image, String item_name, String color, String font, String shape_image_name, boolean isPro) {
        this.item_image = item_image;
        this.item_name = item_name;
        this.color = color;
        this.font = font;
        this.shape_image_name = shape_image_name;
        this.isPro = isPro;
        this.width = 0;
    }

    /**
     * Leaves the style fields null, so the item only carries a width.
     */
    public StudioItem(String item_image, String item_name, int width, boolean isPro) {
        this.item_image = item_image;
        this.item_name = item_name;
        this.color = null;
        this.font = null;
        this.shape_image_name = null;
        this.isPro = isPro;
        this.width = width;
    }

    /**
     * Filter items leave the style fields null and width at 0 by default.
     */
    public StudioItem(String item_image, String item_name, ImageFilter imageFilter, boolean isPro) {
        this.item_image = item_image;
        this.item_name = item_name;
        this.isPro = isPro;
        this.imageFilter = imageFilter;
    }

    /**
     * Reports only item_image, font, isPro and type.
     */
    @Override
    public String toString() {
        return "StudioItem{" +
                "item_image='" + item_image + '\'' +
                ", font='" + font + '\'' +
                ", isPro=" + isPro +
                ", type=" + type +
                '}';
    }
}
