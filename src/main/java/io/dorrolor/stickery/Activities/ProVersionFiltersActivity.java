package io.dorrolor.stickery.Activities;

import com.spacemushrooms.stickery.R;

/** The "more info" screen for pro filters. */
public class ProVersionFiltersActivity extends ProVersionInfoActivity {
    public ProVersionFiltersActivity() {
        super(R.string.store_pro_filters_title, R.string.store_pro_filters_text);
    }
}
