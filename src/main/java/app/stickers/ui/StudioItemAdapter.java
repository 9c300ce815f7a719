/*
 * Lists StudioItem entries, each with a name, a drawable found by resource name and a premium
 * badge. The badge shows only for pro items when ViewUtils.isPremium() is false. Taps on an item's
 * container pass the item at the holder's current position to StudioItemListener.
 */
package app.stickers.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.spacemushrooms.stickery.R;

import app.purchase.ViewUtils;

import io.dorrolor.stickery.Models.StudioItem;

import java.util.ArrayList;

/**
 * Lists the studio items of a submenu, marking pro items with a premium icon
 * for users without premium.
 */
public class StudioItemAdapter extends RecyclerView.Adapter<StudioItemAdapter.StudioItemHolder> {
    Context context;
    ArrayList<StudioItem> items;
    StudioItemListener listener;
    LayoutInflater inflater;

    public StudioItemAdapter(Context context, ArrayList<StudioItem> items, StudioItemListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull StudioItemHolder holder, int position) {
        StudioItem item = items.get(position);
        holder.itemName.setText(item.item_name);
        // Reset on every bind because holders are recycled; only items with a shape image and no
        // color show it again below.
        holder.forcedWidth.setVisibility(View.GONE);

        // getIdentifier returns 0 when no drawable has that name, and setImageResource(0) then
        // shows no image.
        int imageResource = context.getResources().getIdentifier(item.item_image, "drawable", context.getApplicationInfo().packageName);
        holder.itemImage.setImageResource(imageResource);
        // A color takes precedence: such items get full alpha and never show forcedWidth, even if
        // they also have a shape image. Alpha is set only in this case.
        if (item.color != null) {
            holder.itemImage.setAlpha(1.0F);
        } else if (item.shape_image_name != null) {
            holder.forcedWidth.setVisibility(View.VISIBLE);
        }

        // Both branches set the badge on every bind, so a recycled holder never keeps a badge from
        // an earlier item.
        if (item.isPro && !ViewUtils.isPremium()) {
            holder.premiumIcon.setVisibility(View.VISIBLE);
        } else {
            holder.premiumIcon.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public StudioItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.submenu_item, parent, false);
        return new StudioItemHolder(view);
    }

    public interface StudioItemListener {
        void onItemClick(StudioItem item);
    }

    public class StudioItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView itemName;
        ImageView itemImage;
        LinearLayout itemContainer;
        ImageView premiumIcon;
        View forcedWidth;

        StudioItemHolder(View itemView) {
            super(itemView);
            itemName = (TextView) itemView.findViewById(R.id.item_name);
            itemImage = (ImageView) itemView.findViewById(R.id.item_image);
            itemContainer = (LinearLayout) itemView.findViewById(R.id.item_container);
            forcedWidth = itemView.findViewById(R.id.forced_width);
            premiumIcon = (ImageView) itemView.findViewById(R.id.premium_icon);
            // Only the item container takes taps, not the whole row view.
            itemContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            if (listener != null) {
                // Uses the holder's current adapter position to look up the tapped item in the
                // list.
                listener.onItemClick(items.get(getAdapterPosition()));
            }
        }
    }
}
