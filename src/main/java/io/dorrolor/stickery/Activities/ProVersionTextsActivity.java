package io.dorrolor.stickery.Activities;

import com.spacemushrooms.stickery.R;

/** The "more info" screen for pro texts. */
public class ProVersionTextsActivity extends ProVersionInfoActivity {
    public ProVersionTextsActivity() {
        super(R.string.store_pro_texts_title, R.string.store_pro_texts_text);
    }
}
