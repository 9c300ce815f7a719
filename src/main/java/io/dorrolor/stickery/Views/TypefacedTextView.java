/*
 * Gives text views a font named in layout XML. applyTypeface reads the typeface attribute and, if
 * it is set, applies a Typeface from typeface(). typeface() caches each Typeface in the static
 * TYPEFACES map by file name. TypefacedButton calls applyTypeface too, so buttons and text views
 * share that cache.
 */
package io.dorrolor.stickery.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.spacemushrooms.stickery.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A text view in the font the layout names with app:typeface (a file in assets/fonts/).
 */
public class TypefacedTextView extends AppCompatTextView {
    /**
     * One shared map for the whole process; the synchronized typeface method is the only code that
     * reads or writes it.
     */
    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    /**
     * A view built in code has no attributes, so it keeps the default font.
     */
    public TypefacedTextView(Context context) {
        super(context);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(this, attrs);
    }

    // Each font file is read from the assets once.
    static synchronized Typeface typeface(Context context, String fontFile) {
        Typeface typeface = TYPEFACES.get(fontFile);
        if (typeface == null) {
            // The name is looked up under assets/fonts/: for example, "x.ttf" opens fonts/x.ttf.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFile);
            TYPEFACES.put(fontFile, typeface);
        }
        return typeface;
    }

    static void applyTypeface(TextView view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.TypefacedView);
        String fontFile = a.getString(R.styleable.TypefacedView_typeface);
        // Recycled as soon as the string is read, because nothing else in the array is needed.
        a.recycle();
        if (fontFile != null) {
            view.setTypeface(typeface(view.getContext(), fontFile));
        }
    }
}
