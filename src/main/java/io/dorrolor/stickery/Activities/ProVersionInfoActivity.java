/*
 * Subclasses pass a title and a text string resource; onCreate shows them in one shared layout.
 */
package io.dorrolor.stickery.Activities;

import android.os.Bundle;
import android.widget.TextView;

import com.spacemushrooms.stickery.R;

import base.BaseActivity;

/**
 * A "more info" screen of ProVersionActivity: one pro feature's title and text, with a close.
 */
public abstract class ProVersionInfoActivity extends BaseActivity {
    private final int titleRes;
    private final int textRes;

    /**
     * Activities are created through a no-argument constructor, so each subclass fixes its
     * resources in its own.
     */
    protected ProVersionInfoActivity(int titleRes, int textRes) {
        this.titleRes = titleRes;
        this.textRes = textRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the views below are looked up.
        setContentView(R.layout.pro_version_info);
        ((TextView) findViewById(R.id.pro_info_title)).setText(titleRes);
        ((TextView) findViewById(R.id.pro_info_text)).setText(textRes);
        // Close only finishes this screen.
        findViewById(R.id.pro_info_close).setOnClickListener(v -> finish());
    }
}
