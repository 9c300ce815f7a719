/*
 * Lists the user's own sticker packs under a fixed header: position 0 shows the "your sticker
 * packs" string and positions 1..n map to pack index position minus one. Each pack row shows its
 * name, a sticker count with a singular or plural label, and, when the pack has stickers, the tray
 * image loaded by Glide from its cached hqTrayImageFile. There is no download fallback here. Taps
 * hand the pack to the OnPackClickListener.
 */
package app.stickers.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.purchase.ImageFiles;

import com.bumptech.glide.Glide;
import com.spacemushrooms.stickery.R;

import io.dorrolor.stickery.Models.StickerPack;

import java.util.List;
import java.util.Locale;

public class StickerPackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference and not copied, so changes to it need a notify call from its owner.
     */
    private List<StickerPack> packs;

    private LayoutInflater inflater;

    private OnPackClickListener listener;
    private Context context;

    public StickerPackListAdapter(Context context, List<StickerPack> packs, OnPackClickListener listener) {
        inflater = LayoutInflater.from(context);
        this.packs = packs;
        this.listener = listener;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        // The extra item is the header, so an empty list still shows the header alone.
        return packs.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof PackListViewHolder) {


            // Shifted by one because position 0 is the header.
            StickerPack pack = packs.get(position - 1);

            PackListViewHolder packHolder = (PackListViewHolder) holder;

            packHolder.nameText.setText(pack.name);
            // Exactly 1 takes R.string.sticker, and 0 or 2 and above take R.string.stickers. For
            // example, 3 stickers gives "3 " followed by the plural label, formatted with the
            // default locale.
            packHolder.stickerCountText.setText(String.format(Locale.getDefault(), "%d %s", pack.stickers.size(), pack.stickers.size() == 1 ? context.getResources().getString(R.string.sticker) : context.getResources().getString(R.string.stickers)));

            // Packs with no stickers get no tray image. Clearing the view (and any load still
            // pending for it) keeps a recycled row from showing another pack's icon.
            if (pack.stickers.size() > 0) {
                // This loads from the recorded cache file only, with no placeholder and no retry
                // by download.
                Glide.with(context)
                        .load(ImageFiles.getCacheFile(pack.identifier, pack.hqTrayImageFile))
                    .into(packHolder.trayIcon);
            } else {

                Glide.with(context).clear(packHolder.trayIcon);
            }

        } else if(holder instanceof PackListHeaderViewHolder) {
            ((PackListHeaderViewHolder) holder).titleText.setText(context.getResources().getString(R.string.your_sticker_packs));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header reuses the header_category layout and the rows reuse pack_item, the same
        // layouts as CategoryPacksAdapter.
        if(viewType == 0) {
            View view = inflater.inflate(R.layout.header_category, parent, false);
            return new PackListHeaderViewHolder(view);
        }
        else {
            View view = inflater.inflate(R.layout.pack_item, parent, false);
            return new PackListViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
       // Only position 0 is the header.
       if (position == 0)
           return 0;
       else
           return 1;
    }

    /**
     * Header holder. Its title is the fixed string resource set in onBindViewHolder.
     */
    public class PackListHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        PackListHeaderViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title);
        }

    }

    /**
     * Pack row holder. The view with the floatingBarLabelLeft id shows the sticker count here.
     */
    public class PackListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        TextView stickerCountText;
        ImageView trayIcon;

        PackListViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.packName);
            stickerCountText = itemView.findViewById(R.id.floatingBarLabelLeft);
            trayIcon = itemView.findViewById(R.id.packTrayIcon);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // position 0 is the header, so packs are shifted by one
                listener.onPackClick(packs.get(getAdapterPosition() - 1));
            }
        }
    }


}
