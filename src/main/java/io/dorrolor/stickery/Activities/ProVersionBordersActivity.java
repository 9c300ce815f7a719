package io.dorrolor.stickery.Activities;

import com.spacemushrooms.stickery.R;

/** The "more info" screen for pro borders. */
public class ProVersionBordersActivity extends ProVersionInfoActivity {
    public ProVersionBordersActivity() {
        super(R.string.store_pro_borders_title, R.string.store_pro_borders_text);
    }
}
