package io.dorrolor.stickery.Activities;

import com.spacemushrooms.stickery.R;

/** The "more info" screen for pro shapes. */
public class ProVersionShapesActivity extends ProVersionInfoActivity {
    public ProVersionShapesActivity() {
        super(R.string.store_pro_shapes_title, R.string.store_pro_shapes_text);
    }
}
