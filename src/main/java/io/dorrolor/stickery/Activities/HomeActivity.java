/*
 * Hosts the two-page home pager (create and explore), its tab headers and the premium button, and
 * is where shared pack links arrive. Swiping out of the first page moves the underline and
 * recolors the tab labels once past halfway; tapping a tab jumps to page 0 or 1. A link in the
 * intent data is looked up by its last path segment through ArtistPackCallback and
 * StickerPackCallback. Those callbacks call back into openImportPack or openPackDetail, which
 * clear the intent data and dismiss the loading dialog so each link is handled once.
 */
package io.dorrolor.stickery.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.spacemushrooms.stickery.R;

import base.BaseActivity;

import app.stickers.ui.MainPagerAdapter;

import app.purchase.BillingManager;
import app.purchase.DialogHelper;
import app.purchase.ViewUtils;

import data.ApiClient;

import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Views.TypefacedButton;

public class HomeActivity extends BaseActivity {

    private ViewPager pager;
    private MainPagerAdapter pagerAdapter;
    private TextView createLabel;
    private TextView createSubLabel;
    private TextView exploreLabel;
    private TextView exploreSubLabel;
    private View underLine;
    private LinearLayout createLayout;
    private LinearLayout exploreLayout;
    private TypefacedButton premiumButton;

    /**
     * Guards the color animations so they run once per tab switch instead of on every scroll
     * frame.
     */
    private boolean createTabSelected = true;

    /**
     * True while onResume has shown the loading dialog for a pending link. It is package-visible
     * so ArtistPackCallback can reset it.
     */
    boolean loadingFromLink = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        pager = findViewById(R.id.mainPager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        createLabel = findViewById(R.id.createLabel);
        createSubLabel = findViewById(R.id.createSubLabel);
        exploreLabel = findViewById(R.id.exploreLabel);
        exploreSubLabel = findViewById(R.id.exploreSubLabel);
        underLine = findViewById(R.id.underLine);
        createLayout = findViewById(R.id.createLayout);
        exploreLayout = findViewById(R.id.exploreLayout);
        premiumButton = findViewById(R.id.premiumButton);

        if (ViewUtils.isFree()) {
            premiumButton.setOnClickListener(this::onPremiumClicked);
            premiumButton.setVisibility(View.VISIBLE);
        } else {
            premiumButton.setVisibility(View.GONE);
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position == 0) {
                    // Only scrolling out of page 0 is tracked. The underline moves half the
                    // scrolled distance using integer division; for example, 601 px scrolled puts
                    // it at x 300.
                    underLine.setX(positionOffsetPixels / 2);

                    // Past the halfway point the explore labels take the highlight; below it,
                    // create does.
                    if (positionOffset >= 0.5) {
                        selectExploreTab();
                    } else {
                        selectCreateTab();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        createLayout.setOnClickListener(this::onCreateTabClicked);
        exploreLayout.setOnClickListener(this::onExploreTabClicked);

        setupScreen(false);

        // The paywall opens at start only if requested by the extra, the user is free, and billing
        // already has products.
        if (getIntent().getBooleanExtra("showing_paywall_on_start", false)) {
            if (ViewUtils.isFree() && BillingManager.Companion.getInstance().hasProducts())
                BillingManager.Companion.getInstance().showPaywall(this, getSupportFragmentManager());
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume and loadPackFromLink see the newest link
        // instead of the one from the original launch.
        setIntent(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // A link with a last path segment counts as pending. The flag lets loadPackFromLink skip
        // showing a second loading dialog.
        if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getLastPathSegment() != null) {
            loadingFromLink = true;
            DialogHelper.showLoading(this, "");
        }

        updatePremiumButton();
    }

    /**
     * Premium users see a plain label. Free users see a styled button, and the first time this
     * runs the paywall also opens.
     */
    private void updatePremiumButton() {
        if (ViewUtils.isPremium()) {
            premiumButton.setTextColor(Color.parseColor("#CCCCCC"));
            premiumButton.setBackground(null);
            premiumButton.setPadding(0, 0, 0, 0);
            premiumButton.setText(R.string.pro_version);
        }  else  {
            premiumButton.setTextColor(Color.parseColor("#333333"));
            premiumButton.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_10));
            premiumButton.setBackgroundColor("#FFE65F");
            premiumButton.setPadding(ViewUtils.dpToPx(15.0F), 0, ViewUtils.dpToPx(15.0F), 0);
            premiumButton.setText(R.string.go_pro_button);

            if (preferences.getBoolean("showingFirstinstallPaywall", true)) {
                // commit() stores the flag synchronously before the paywall opens, so later
                // resumes do not show it again.
                preferences.edit().putBoolean("showingFirstinstallPaywall", false).commit();
                BillingManager.Companion.getInstance().showPaywall(HomeActivity.this, getSupportFragmentManager());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the first page, back leaves the activity; on any later page, it steps back one page.
        if (pager.getCurrentItem() == 0)
            super.onBackPressed();
        else
            pager.setCurrentItem(pager.getCurrentItem() - 1);
    }


    private void loadPackFromLink() {
        if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getLastPathSegment() != null) {
            // The last path segment serves as the share identifier for both the lookup and the
            // later import screen.
            final String shareId = getIntent().getData().getLastPathSegment();
            if (!loadingFromLink) {
                DialogHelper.showLoading(this, "");
            }
            ApiClient.getService().getArtistPack(shareId)
                    .enqueue(new ArtistPackCallback(this, shareId));
        }
    }

    final void openPackDetail(StickerPack stickerPack) {
        Intent intent = new Intent(this, DetailPackActivity.class);
        intent.putExtra("stickerPackId", stickerPack.identifier);
        startActivity(intent);
        // Clearing the data marks the link as used, so a later onResume does not show the loading
        // dialog for it again.
        getIntent().setData(null);
        DialogHelper.dismissLoading();
    }

    final void openImportPack(String shareId) {
        Intent intent = new Intent(this, ImportPackActivity.class);
        intent.putExtra("share_id", shareId);
        startActivity(intent);
        // Same consumption step as openPackDetail, so both outcomes leave no pending link behind.
        getIntent().setData(null);
        DialogHelper.dismissLoading();
    }




    private void onPremiumClicked(View view) {
        BillingManager.Companion.getInstance().showPaywall(HomeActivity.this, getSupportFragmentManager());
    }

    private void onCreateTabClicked(View view) {
        pager.setCurrentItem(0);
    }

    private void onExploreTabClicked(View view) {
        pager.setCurrentItem(1);
    }


    private void selectExploreTab() {
        if (createTabSelected) {
            createTabSelected = false;
            ViewUtils.animateTextColor(getResources().getColor(R.color.gray_tab_color), getResources().getColor(R.color.stickery_blue), exploreLabel);
            ViewUtils.animateTextColor(getResources().getColor(R.color.gray_tab_color), getResources().getColor(R.color.stickery_blue), exploreSubLabel);

            ViewUtils.animateTextColor(getResources().getColor(R.color.stickery_blue), getResources().getColor(R.color.gray_tab_color), createLabel);
            ViewUtils.animateTextColor(getResources().getColor(R.color.stickery_blue), getResources().getColor(R.color.gray_tab_color), createSubLabel);
        }
    }

    private void selectCreateTab() {
        if (!createTabSelected) {
            createTabSelected = true;
            ViewUtils.animateTextColor(getResources().getColor(R.color.gray_tab_color), getResources().getColor(R.color.stickery_blue), createLabel);
            ViewUtils.animateTextColor(getResources().getColor(R.color.gray_tab_color), getResources().getColor(R.color.stickery_blue), createSubLabel);

            ViewUtils.animateTextColor(getResources().getColor(R.color.stickery_blue), getResources().getColor(R.color.gray_tab_color), exploreLabel);
            ViewUtils.animateTextColor(getResources().getColor(R.color.stickery_blue), getResources().getColor(R.color.gray_tab_color), exploreSubLabel);
        }
    }

    public void showNoInternet() {
        // Alerts only while a link is still pending, then clears it so the message appears once
        // per link.
        if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getLastPathSegment() != null) {
            getIntent().setData(null);
            DialogHelper.showAlert(this, getResources().getString(R.string.no_internet));
        }
    }

    /**
     * Public entry point that restarts the link lookup using the current intent's data.
     */
    public void retryLoadPack() {
        loadPackFromLink();
    }

}
