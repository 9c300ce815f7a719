/*
 * Shows the user's own sticker packs in a two-column grid under a floating bar that holds a pack
 * count and a create button, with a dismissible promo banner. onCreateView binds the views, builds
 * the grid and adapter over the shared packs list, and reads the bar's top margin. onResume
 * refills that list from Realm and updates the count and empty label, so the grid reflects packs
 * changed while the screen was away. While scrolling, the bar moves up with the content until the
 * offset reaches the top margin, then pins to the top as its background transition runs. Create
 * opens a form activity and, on a successful result, opens the new pack.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stickers.ui.StickerPackListAdapter;

import com.spacemushrooms.stickery.R;

import data.StickerRepository;

import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.FormPackActivity;
import io.dorrolor.stickery.Activities.HomeActivity;
import io.dorrolor.stickery.Models.StickerPack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.purchase.ViewUtils;

public class OwnPacksFragment extends Fragment {
    private HomeActivity activity;
    private TextView countLabel;
    private TextView emptyLabel;
    private RecyclerView packsView;
    private StickerPackListAdapter packsAdapter;
    private RelativeLayout floatingBar;
    private Button createButton;
    /**
     * The bar's background must be a TransitionDrawable for the cast in onCreateView to succeed.
     */
    private TransitionDrawable barTransition;

    /**
     * The same list instance is handed to the adapter and mutated in place by onResume, so it must
     * not be reassigned.
     */
    private List<StickerPack> packs = new ArrayList<>();

    /**
     * The bar's resting Y, captured on the first scroll once layout has placed it; 0 means it has
     * not been captured yet.
     */
    private float barY = 0;
    /**
     * Tracks the transition's direction so that start and reverse each run only once per change of
     * state.
     */
    private boolean barShown = true;
    private int topMargin = 0;

    private void showBar() {
        if (! barShown) {
            barShown = true;
            barTransition.reverseTransition(200);
        }
    }

    private void hideBar() {
        if(barShown){
            barShown = false;
            barTransition.startTransition(200);
        }
    }

    private void setupScrollListener() {
        packsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (barY == 0) barY = floatingBar.getY();
                // Example: with topMargin 120, an offset of 50 puts the bar at barY - 50 and keeps
                // it shown; an offset of 130 pins it at 0 and hides it.
                if (recyclerView.computeVerticalScrollOffset() < topMargin) {
                    floatingBar.setY(barY - recyclerView.computeVerticalScrollOffset());
                    showBar();
                } else {
                    floatingBar.setY(0);
                    hideBar();
                }
            }
        });
    }

    private void openPack(String id) {
        Intent intent = new Intent(getActivity(), DetailPackActivity.class);
        intent.putExtra("stickerPackId", id);
        startActivity(intent);
    }

    private void openPackFor(StickerPack stickerPack) {
        openPack(stickerPack.identifier);
    }

    private void openInstagram() {
        Uri uri = Uri.parse("http://instagram.com/_u/example.profile");
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Tries the Instagram app first by naming its package; if that fails, for example because
        // the app is missing, it retries without a package so any handler can open the link, and a
        // second failure is ignored.
        instagramIntent.setPackage("com.instagram.android");
        try {
            startActivity(instagramIntent);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e2) {
                // Ignore
            }
        }
    }

    private void onCreateClick(View view) {
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(new Intent(getActivity(), FormPackActivity.class), 1);
    }

    private void onInstagramClick(View view) {
        openInstagram();
    }

    private static void hideInstagramBanner(LinearLayout layout, View view) {
        // Slides the banner 400 pixels down over 500 ms; the stored preference makes onCreateView
        // hide it on later visits.
        layout.animate()
                .translationY(400)
                .setDuration(500)
                .start();
        ViewUtils.setBooleanPref("hideInsta", true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume, so packs created or deleted in other screens show up here.
        packs.clear();
        packs.addAll(StickerRepository.findOwnedStickerPacks(activity.realm));
        packsAdapter.notifyDataSetChanged();
        // Picks the singular string only for exactly one pack, so 0 and 3 use the plural form; the
        // default locale formats the number.
        countLabel.setText(String.format(Locale.getDefault(), "%d %s", packs.size(), (packs.size() == 1 ? getResources().getString(R.string.pack) : getResources().getString(R.string.packs))));
        emptyLabel.setVisibility( (packs.size() > 0 ? View.GONE : View.VISIBLE) );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            // The form activity is expected to return the new pack's identifier in the packId
            // extra.
            openPack(data.getStringExtra("packId"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_own_packs, container, false);
        activity = (HomeActivity) getActivity();

        countLabel = v.findViewById(R.id.floatingBarLabelLeft);
        emptyLabel = v.findViewById(R.id.noStickerPacksLabel);
        packsView = v.findViewById(R.id.packsList);
        floatingBar = v.findViewById(R.id.floatingBar);
        createButton = v.findViewById(R.id.floatingBarButtonRight);

        LinearLayout showInstagram = v.findViewById(R.id.showInstagram);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        // The lookup reads packsAdapter, which is assigned further down; it is only queried during
        // layout, after setAdapter has run.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // items of view type 0 take the whole row
                return packsAdapter.getItemViewType(position) == 0 ? 2 : 1;
            }
        });
        packsView.setLayoutManager(gridLayoutManager);

        setupScrollListener();

        packsAdapter = new StickerPackListAdapter(getActivity(), packs, this::openPackFor);
        packsView.setAdapter(packsAdapter);

        barTransition = (TransitionDrawable) floatingBar.getBackground();

        // The bar follows the content over this many pixels of scroll before it pins, as used in
        // the scroll listener.
        topMargin = ((RelativeLayout.LayoutParams) floatingBar.getLayoutParams()).topMargin;

        createButton.setText(getResources().getString(R.string.create_pack).toUpperCase());
        createButton.setOnClickListener(this::onCreateClick);

        if (ViewUtils.getBooleanPref("hideInsta")) {
            showInstagram.setVisibility(View.GONE);
            // With the banner gone, the list's top padding drops to 0 dp, keeping 10 dp on the
            // sides and 20 dp at the bottom.
            packsView.setPadding(ViewUtils.dpToPx(10), ViewUtils.dpToPx(0), ViewUtils.dpToPx(10), ViewUtils.dpToPx(20));
        }
        showInstagram.setOnClickListener(this::onInstagramClick);

        // The clicked view is passed along but hideInstagramBanner only animates the banner
        // layout.
        v.findViewById(R.id.closeInsta).setOnClickListener((view) -> OwnPacksFragment.hideInstagramBanner(showInstagram, view));

        return v;
    }
}
