/*
 * Displays the pro version screen. The close control finishes the activity, four "more info" texts
 * each start their own detail activity, and the restore button calls restorePurchases(true)
 * inherited from BaseActivity. All views are bound in onCreate, and each click is routed to a
 * small private handler.
 */
package io.dorrolor.stickery.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.spacemushrooms.stickery.R;

import base.BaseActivity;

import io.dorrolor.stickery.Views.TypefacedButton;
import io.dorrolor.stickery.Views.TypefacedTextView;

public class ProVersionActivity extends BaseActivity {

    private TypefacedButton buyButton;
    private TextView errorMessage;
    private TypefacedButton restoreButton;

    private void onCloseClick(View v) {
        finish();
    }

    /**
     * Each info handler opens a new activity on top, so this screen stays in the back stack and is
     * shown again on return.
     */
    private void openTextsInfo(View v) {
        startActivity(new Intent(this, ProVersionTextsActivity.class));
    }

    private void openBordersInfo(View v) {
        startActivity(new Intent(this, ProVersionBordersActivity.class));
    }

    private void openFiltersInfo(View v) {
        startActivity(new Intent(this, ProVersionFiltersActivity.class));
    }

    private void openShapesInfo(View v) {
        startActivity(new Intent(this, ProVersionShapesActivity.class));
    }

    private void onRestoreClick(View v) {
        restorePurchases(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout must be set before the findViewById calls below, otherwise they return null.
        setContentView(R.layout.activity_pro_version);

        buyButton = findViewById(R.id.buy_button);
        errorMessage = findViewById(R.id.error_message);
        restoreButton = findViewById(R.id.restore_button);

        findViewById(R.id.close).setOnClickListener(v -> onCloseClick(v));

        // The views are cast to TypefacedTextView but kept as TextView, since only
        // setOnClickListener is used on them.
        TextView moreInfoTexts = (TypefacedTextView) findViewById(R.id.more_info_texts);
        TextView moreInfoBorders = (TypefacedTextView) findViewById(R.id.more_info_borders);
        TextView moreInfoFilters = (TypefacedTextView) findViewById(R.id.more_info_filters);
        TextView moreInfoShapes = (TypefacedTextView) findViewById(R.id.more_info_shapes);

        moreInfoTexts.setOnClickListener(v -> openTextsInfo(v));
        moreInfoBorders.setOnClickListener(v -> openBordersInfo(v));
        moreInfoFilters.setOnClickListener(v -> openFiltersInfo(v));
        moreInfoShapes.setOnClickListener(v -> openShapesInfo(v));

        restoreButton.setOnClickListener(v -> onRestoreClick(v));
    }
}
