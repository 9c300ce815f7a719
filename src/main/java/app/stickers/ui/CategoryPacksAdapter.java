/*
 * Shows one category as a grid in which position 0 is a header with the category name and
 * positions 1..n are its sticker packs, so every pack index is the adapter position minus one.
 * Each pack row is tinted with the pack's colour and shows its tray icon. When a high-quality tray
 * file is recorded, Glide loads it from the cache. Otherwise, or when that cached load fails,
 * loadTrayImage downloads the image, saves two files on a background thread, and records their
 * names on the pack inside a Realm transaction on the main thread, so later binds take the cache
 * path. Clicks hand the pack to the OnPackClickListener.
 */
package app.stickers.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.spacemushrooms.stickery.R;

import app.purchase.ImageFiles;
import app.purchase.ViewUtils;

import data.ApiClient;

import io.dorrolor.stickery.Models.Category;
import io.dorrolor.stickery.Models.StickerPack;
import io.realm.Realm;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import okhttp3.ResponseBody;

import com.bumptech.glide.load.DataSource;

public class CategoryPacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnPackClickListener listener;
    /**
     * Packs are read from category.sticker_packs.packs on every call, so the item count and every
     * position-to-pack mapping depend on that list.
     */
    private Category category;
    private LayoutInflater inflater;
    private Realm realm;
    private Context context;

    /**
     * Header row holder. Only the title and the container padding are set on it.
     */
    public class CategoryHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        LinearLayout container;

        CategoryHeaderViewHolder(View itemView){
            super(itemView);

            titleText = itemView.findViewById(R.id.title);
            container = itemView.findViewById(R.id.headerContainer);
        }

    }

    /**
     * Holder for a pack cell. It is also its own click handler.
     */
    public class PackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        TextView publisherText;
        ImageView trayIcon;
        RelativeLayout background;

        PackViewHolder(View itemView){
            super(itemView);

            nameText = itemView.findViewById(R.id.packName);
            publisherText = itemView.findViewById(R.id.floatingBarLabelLeft);
            trayIcon = itemView.findViewById(R.id.packTrayIcon);
            background = itemView.findViewById(R.id.backgroundItem);

            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (listener != null) {
                // position 0 is the header, so packs are shifted by one
                listener.onPackClick(category.sticker_packs.packs.get(getAdapterPosition() - 1));
            }
        }
    }

    public CategoryPacksAdapter(Context context, Category category, Realm realm, OnPackClickListener listener){
        inflater = LayoutInflater.from(context);
        this.category = category;
        this.listener = listener;
        this.realm = realm;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        // The extra item is the header, so a category with zero packs still shows one row: the
        // header.
        return category.sticker_packs.packs.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header. Every other position is a pack cell.
        if(position == 0)
            return 0;

        return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Binding dispatches on the holder class, which onCreateViewHolder chose from
        // getItemViewType.
        if(holder instanceof PackViewHolder) {
            final StickerPack pack = category.sticker_packs.packs.get(position - 1);

            // A null entry returns before any view of the row is set.
            if(pack == null)
                return;


                // Colours are accepted with or without a leading '#'. For example, "FF8800"
                // becomes "#FF8800" before parsing, while null or "" falls back to #F2F2F2.
                // MULTIPLY tints the existing background drawable rather than replacing it.
                if(pack.color != null && !pack.color.equals("")) {
                    String color = pack.color.startsWith("#") ? pack.color : "#" + pack.color;
                    ((PackViewHolder) holder).background.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY);
                }
                else
                    ((PackViewHolder) holder).background.getBackground().setColorFilter(Color.parseColor("#F2F2F2"), PorterDuff.Mode.MULTIPLY);


            final PackViewHolder packHolder = ((PackViewHolder) holder);

            // Reset to the placeholder first so a recycled row doesn't show the previous pack's
            // icon while a download is pending, and cancel a load still pending for that pack.
            Glide.with(context).clear(packHolder.trayIcon);
            packHolder.trayIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.placeholder));

                packHolder.nameText.setText(pack.name);
                packHolder.publisherText.setText(pack.getPublisher());

            // hqTrayImageFile is set only by loadTrayImage, so null means this pack's tray image
            // has never been downloaded here.
            if (pack.hqTrayImageFile == null) {
                loadTrayImage(pack, packHolder);
            } else {

                // This Handler is bound to the looper of the thread running onBindViewHolder, the
                // main thread, so a retry posted from Glide's failure callback runs there.
                final Handler handler = new Handler();

                    // The load comes from the file recorded for this pack, and the placeholder
                    // shows until it finishes. into() replaces any earlier request on the same
                    // view.
                    Glide.with(context)
                        .load(ImageFiles.getCacheFile(pack.identifier, pack.hqTrayImageFile))
                        .placeholder(R.drawable.placeholder)
                        .listener(new RequestListener<Drawable>() {
                            // Casts the holder back because the listener captures it with the
                            // adapter's general ViewHolder type.
                            private void retryLoadTrayImage(StickerPack pack, RecyclerView.ViewHolder holder) {
                                loadTrayImage(pack, (PackViewHolder) holder);
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // cached file could not be loaded, download it again
                                handler.post(() -> retryLoadTrayImage(pack, holder));

                                // Returning false lets Glide still apply its own failure handling
                                // to the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                // Returning false lets Glide put the drawable into trayIcon as
                                // usual.
                                return false;
                            }
                        })
                        .into(packHolder.trayIcon);
            }

        } else if (holder instanceof CategoryHeaderViewHolder) {
            CategoryHeaderViewHolder headerHolder = (CategoryHeaderViewHolder) holder;
            headerHolder.titleText.setText(category.name);

            // The padding is in dp and is converted to pixels: 10 left, 20 top, 10 right, 10
            // bottom.
            headerHolder.container.setPadding(ViewUtils.dpToPx(10.0F), ViewUtils.dpToPx(20.0F), ViewUtils.dpToPx(10.0F), ViewUtils.dpToPx(10.0F));

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 0 is the header layout, and anything else is a pack
        // cell.
        if(viewType == 0) {
            final View view = inflater.inflate(R.layout.header_category, parent, false);
            return new CategoryHeaderViewHolder(view);
        } else {
            final View view = inflater.inflate(R.layout.pack_item, parent, false);
            return new PackViewHolder(view);
        }
    }


    /**
     * Downloads the pack's high-quality tray image, shows it on the row if that row still holds
     * the pack, and records the cache file names on the pack so later binds load from disk.
     */
    private void loadTrayImage(final StickerPack pack, final PackViewHolder holder) {

            ApiClient.getInstance().downloadImage(pack.hq_tray_url).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.body() != null) {
                        // context must be an AppCompatActivity, or this cast throws. Once the
                        // activity is finishing, the body is not decoded and nothing is saved.
                        if(!((AppCompatActivity) context).isFinishing()) {

                            // decodeStream returns null for bytes it cannot decode, and in that
                            // case nothing is saved or recorded.
                            final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());

                            if (bitmap != null) {



                                String identifier = pack.identifier;

                            // Both names come from the same URL with different suffixes: one for
                            // the thumbnail and one for the WebP copy.
                            final String fileName = ImageFiles.buildFileName(pack.hq_tray_url, "-tray");
                                final String hqFileName = ImageFiles.buildFileName(pack.hq_tray_url, "-hq-tray");

                            // The file writes are not awaited. The names below can therefore be
                            // recorded before the files exist, and a cached load that fails in
                            // that window goes back through onLoadFailed to another download.
                            new Thread(() ->{

                                ImageFiles.saveThumbnail(bitmap, identifier, fileName);

                                ImageFiles.saveStickerWebp(bitmap, identifier, hqFileName);

                            }).start();

                            // Views and this Realm instance are used on the main thread only,
                            // since Realm instances are confined to the thread that opened them.
                            new Handler(Looper.getMainLooper()).post(() ->{
                                // The row may have been recycled for another pack meanwhile.
                                int shown = holder.getAdapterPosition();
                                // shown > 0 excludes both the header (0) and NO_POSITION (-1). For
                                // example, a holder at position 3 shows pack index 2, and the
                                // bitmap is set only if that index still holds this pack.
                                if (shown > 0 && pack.equals(category.sticker_packs.packs.get(shown - 1)))
                                    holder.trayIcon.setImageBitmap(bitmap);

                                // The pack is updated inside a write transaction on this Realm, as
                                // Realm requires for changes to managed objects.
                                realm.beginTransaction();

                                // After the commit, the next bind of this pack takes the
                                // cached-file path instead of downloading.
                                pack.trayImageFile = fileName;
                                pack.hqTrayImageFile = hqFileName;
                                pack.updateDataVersion();

                                realm.commitTransaction();

                            });

                        }
                    }

                    // The body is closed on every non-null response, decoded or not, which
                    // releases the underlying HTTP connection.
                    response.body().close();
                    }
                }


                // On a failed download the placeholder stays, and because hqTrayImageFile is still
                // null the next bind tries again.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });


    }

}
