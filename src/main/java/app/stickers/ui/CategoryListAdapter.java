/*
 * Builds the outer list of categories, one row per Category, and each row holds its own nested
 * RecyclerView of packs. Rows whose category format is 1 get a two-column grid driven by
 * CategoryPacksAdapter, which supplies its own header row. All other rows get a titled horizontal
 * strip driven by ExplorePacksAdapter, with a centre snap. getItemViewType, onCreateViewHolder and
 * onBindViewHolder must agree: format 1 maps to view type 0, the explore_item_1 layout and
 * ExploreRecyclerViewHolder, and every other format maps to type 1, explore_item_2_3 and
 * CategoryViewHolder. The Realm instance and click listener are passed unchanged to every nested
 * adapter.
 */
package app.stickers.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.purchase.CenterSnapHelper;

import com.spacemushrooms.stickery.R;

import io.dorrolor.stickery.Models.Category;
import io.realm.Realm;

import java.util.List;

public class CategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private OnPackClickListener listener;
    /**
     * Kept by reference and not copied, so whoever owns this list must notify the adapter after
     * changing it.
     */
    private List<Category> categories;
    private Context context;
    private Realm realm;

    /**
     * Holder for rows of any format other than 1. It has a visible title above the nested strip.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        RecyclerView recycler;

        CategoryViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.categoryName);
            recycler = itemView.findViewById(R.id.exploreRecycler1);
        }
    }

    /**
     * Holder for format 1 rows. It has no title view because the nested CategoryPacksAdapter shows
     * the category name in its own header.
     */
    public class ExploreRecyclerViewHolder extends RecyclerView.ViewHolder {
        RecyclerView exploreRecycler;

        ExploreRecyclerViewHolder(View itemView){
            super(itemView);

            // Uses the same view id as CategoryViewHolder's recycler, so both row layouts must
            // expose their nested list under exploreRecycler1.
            exploreRecycler = itemView.findViewById(R.id.exploreRecycler1);
        }
    }



    public CategoryListAdapter(Context context, List<Category> categories, Realm realm, OnPackClickListener listener){
        inflater = LayoutInflater.from(context);
        this.categories = categories;
        this.context = context;
        this.listener = listener;
        this.realm = realm;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public int getItemViewType(int position) {


        // This must match the test in onBindViewHolder, or the holder cast there throws
        // ClassCastException. For example, format 1 returns 0, which inflates explore_item_1 and
        // makes an ExploreRecyclerViewHolder.
        if(categories.get(position).format == 1)
            return 0;

        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Category category = categories.get(position);



        if(category.format == 1) {

            // A fresh nested adapter and layout manager are built on every bind, so a recycled row
            // never keeps the previous category's packs.
            final CategoryPacksAdapter packsAdapter = new CategoryPacksAdapter(context, category, realm, listener);

            RecyclerView recycler = ((ExploreRecyclerViewHolder)holder).exploreRecycler;

            // There are two spans. With the lookup below, five packs lay out as a full-width
            // header followed by rows of 2, 2 and 1.
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(recycler.getContext(), 2);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                // the header spans both columns
                @Override
                public int getSpanSize(int i) {
                    // Header detection relies on CategoryPacksAdapter returning type 0 only for
                    // position 0.
                    return packsAdapter.getItemViewType(i) == 0 ? 2 : 1;
                }
            });

            recycler.setLayoutManager(gridLayoutManager);

            recycler.setAdapter(packsAdapter);

        }
        else {
            CategoryViewHolder categoryHolder = ((CategoryViewHolder)holder);
            categoryHolder.titleText.setText(category.name);
            // The strip scrolls horizontally and is not reversed.
            LinearLayoutManager linearLayoutManager =
                    new LinearLayoutManager(categoryHolder.recycler.getContext(), LinearLayoutManager.HORIZONTAL, false);

            categoryHolder.recycler.setLayoutManager(linearLayoutManager);


            // A recycled row keeps the snap helper it got at its first bind.
            if (categoryHolder.recycler.getOnFlingListener() == null)
                new CenterSnapHelper().attachToRecyclerView(categoryHolder.recycler);

            // ExplorePacksAdapter picks its item layout and size from category.format on its own.
            ExplorePacksAdapter packsAdapter = new ExplorePacksAdapter(context, category, realm, listener);
            categoryHolder.recycler.setAdapter(packsAdapter);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // viewType comes from getItemViewType, so 0 here always means a format 1 category.
        if(viewType == 0) {
            view = inflater.inflate(R.layout.explore_item_1, parent, false);
            return new ExploreRecyclerViewHolder(view);
        }
        else {
            view = inflater.inflate(R.layout.explore_item_2_3, parent, false);
            return new CategoryViewHolder(view);
        }
    }
}
