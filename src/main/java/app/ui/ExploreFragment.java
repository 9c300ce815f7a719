/*
 * Lists sticker-pack categories stored in the hosting activity's Realm and keeps them in step with
 * the server. onCreateView binds the views and calls setupAdapter, which either shows the stored
 * categories or, when there are none, starts loadCategories. That request upserts each returned
 * category into Realm and removes local categories and unowned packs the server no longer lists;
 * refreshView then re-reads Realm and shows either the list or the no-packs layout. Tapping a pack
 * opens it directly when its local copy matches the server timestamp; otherwise loadPack fetches
 * and stores it first. All Realm access goes through the HomeActivity's realm, so the fragment
 * must be hosted by a HomeActivity.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stickers.ui.CategoryListAdapter;

import com.spacemushrooms.stickery.R;

import data.ApiClient;
import data.StickerRepository;

import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.HomeActivity;
import io.dorrolor.stickery.Models.Category;
import io.dorrolor.stickery.Models.StickerPack;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.purchase.DialogHelper;

public class ExploreFragment extends Fragment {
    private List<Category> categories;
    private HomeActivity activity;
    private RecyclerView packsView;
    private Button reloadButton;
    private LinearLayout noPacksLayout;
    private TextView loadingLabel;
    private CategoryListAdapter adapter;
    /**
     * True only between a reload click and the end of that request, so only the reload path
     * dismisses the loading dialog it opened.
     */
    private boolean reloading = false;

    private void refreshView() {
        // Always re-reads from Realm, so the screen shows what is stored, whether or not the last
        // request succeeded.
        categories = StickerRepository.findCategories(activity.realm);
        if (categories == null || categories.size() == 0) {
            // no packs to show
            loadingLabel.setVisibility(View.GONE);
            noPacksLayout.setVisibility(View.VISIBLE);
            activity.showNoInternet();
        } else {
            // got categories to show
            noPacksLayout.setVisibility(View.GONE);
            loadingLabel.setVisibility(View.GONE);
            setupAdapter();
        }
    }

    private void setupAdapter() {
        // Does nothing while the fragment has no activity.
        if (getActivity() == null) return;
        // refreshView only calls this with a non-empty list, so this branch runs from onCreateView
        // when categories has not been loaded yet.
        if (categories == null || categories.size() == 0){
            loadCategories();
        } else {
            adapter = new CategoryListAdapter(getActivity(), categories, activity.realm, this::onPackClick);
            packsView.setAdapter(adapter);
            activity.retryLoadPack();
        }
    }

    private void loadCategories() {
        Call<List<Category>> call = ApiClient.getService().getCategories();
        call.enqueue(new Callback<List<Category>>() {
            // On a network failure the view still refreshes, showing stored categories or the
            // no-packs state.
            @Override public void onFailure(Call<List<Category>> call, Throwable t) {
                refreshView();
                if (reloading) {
                    DialogHelper.dismissLoading();
                    reloading = false;
                }
            }

            @Override public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                if (response.body() != null) {
                    for(Category category : response.body()) {
                        // Each category is upserted by id in its own transaction; the lookup runs
                        // before the transaction opens.
                        Category storedCategory = StickerRepository.findCategoryById(activity.realm, category.id);
                        activity.realm.beginTransaction();
                        if (storedCategory != null) { // Category already exists, let's update it.
                            storedCategory.updateFromObject(activity.realm, category);
                        } else { // Category doesn't exist, let's create.
                            activity.realm.createObject(Category.class, category.id).updateFromObject(activity.realm, category);
                        }
                        activity.realm.commitTransaction();
                    }
                    // Runs after all upserts, so deletion is decided against the full server list.
                    syncCategories(response.body());
                }
                // Runs even when the body is null, as Retrofit gives for unsuccessful responses,
                // so stored data is still shown.
                refreshView();
                if (reloading) {
                    DialogHelper.dismissLoading();
                    reloading = false;
                }
            }
        });
    }

    private void loadPack(final StickerPack pack) {
        DialogHelper.showLoading(getActivity(), "");

        // Requests the pack by its numeric id, but below it is stored and looked up by its
        // identifier.
        Call<StickerPack> call = ApiClient.getService().getStickerPack(pack.id);
        call.enqueue(new Callback<StickerPack>() {
            @Override public void onFailure(Call<StickerPack> call, Throwable t) {
                DialogHelper.showAlert(activity, getResources().getString(R.string.no_internet));
            }

            @Override public void onResponse(Call<StickerPack> call, Response<StickerPack> response) {
                // Closes the loading dialog opened at the start of loadPack.
                DialogHelper.dismissLoading();
                if (response.body() != null) {
                    StickerPack pack = response.body();

                    StickerPack stickerPack = StickerRepository.findStickerPackByIdentifier(activity.realm, pack.identifier);
                    activity.realm.beginTransaction();

                    if (stickerPack != null) { // StickerPack already exists, let's update it.
                        stickerPack.updateFromObject(activity.realm, pack);
                    } else { // StickerPack doesn't exist, let's create.
                        // A new row is created with the identifier as its primary key, then filled
                        // from the server object.
                        activity.realm.createObject(StickerPack.class, pack.identifier).updateFromObject(activity.realm, pack);
                    }

                    activity.realm.commitTransaction();
                    // Opens the pack with the identifier of the row just written.
                    openPack(pack);
                } else {
                    DialogHelper.showAlert(activity, getResources().getString(R.string.error_loading_pack));
                }
            }
        });
    }

    private void openPack(StickerPack pack) {
        Intent intent = new Intent(getActivity(), DetailPackActivity.class);
        // Pack identifier passed as the stickerPackId extra.
        intent.putExtra("stickerPackId", pack.identifier);
        startActivity(intent);
    }

    private void onPackClick(StickerPack pack) {
        // Matching server and local update timestamps mean the stored copy is current, so no
        // request is made.
        if (pack.updated_at.equals(pack.updated_at_local)) {
            openPack(pack);
        } else {
            loadPack(pack);
        }
    }

    private void onReloadClick(View view) {
        // Set before the request starts, so whichever callback runs dismisses the loading dialog.
        reloading = true;
        DialogHelper.showLoading(activity, "");
        loadCategories();
    }

    /**
     * Collects the ids of every server category and every pack nested in them, then deletes local
     * categories whose id is missing and unowned packs whose id is missing; owned packs are never
     * touched here. Example: the server returns categories 1 and 3 holding packs 10 and 11; local
     * category 2 and unowned pack 12 are deleted.
     */
    private void syncCategories(List<Category> serverCategories) {
        ArrayList<Integer> serverCategoryIds = new ArrayList<>();
        ArrayList<Integer> serverPackIds = new ArrayList<>();

        for(Category category : serverCategories) {
            serverCategoryIds.add(category.id);
            RealmList<StickerPack> packs = category.sticker_packs.packs;
            for (StickerPack pack :  packs) {
                serverPackIds.add(pack.id);
            }
        }

        List<Category> localCategories = StickerRepository.findCategories(activity.realm);
        activity.realm.beginTransaction();
        for(Category category : localCategories) {
            if (! serverCategoryIds.contains(category.id)) category.deleteFromRealm();
        }
        activity.realm.commitTransaction();

        List<StickerPack> localPacks = StickerRepository.findUnownedStickerPacks(activity.realm);
        activity.realm.beginTransaction();
        for(StickerPack pack : localPacks) {
            // cascadeDelete is used for packs, while categories use a plain deleteFromRealm.
            if (! serverPackIds.contains(pack.id)) pack.cascadeDelete();
        }
        activity.realm.commitTransaction();
    }

    @Override
    public void onResume() {
        super.onResume();
        // retryLoadPack is only called once categories have been loaded.
        if (categories != null && categories.size() > 0) activity.retryLoadPack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_explore,container, false);
        // The cast requires the fragment to be hosted by a HomeActivity, whose realm every other
        // method uses.
        activity = (HomeActivity)getActivity();

        reloadButton = (Button)v.findViewById(R.id.reload_packs);
        noPacksLayout = (LinearLayout)v.findViewById(R.id.no_sticker_packs);
        loadingLabel = (TextView)v.findViewById(R.id.loadingPacks);
        packsView = (RecyclerView)v.findViewById(R.id.exploreParentRecyplerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        packsView.setLayoutManager(layoutManager);

        // On first creation categories is still null, so this starts loadCategories and the list
        // appears when refreshView runs in its callback.
        setupAdapter();

        reloadButton.setOnClickListener(this::onReloadClick);

        return v;
    }
}
