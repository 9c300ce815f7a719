/*
 * Feeds a horizontal strip of one category's sticker packs with no header, so the adapter position
 * equals the pack index. Item sizes come from the screen width, measured once in the constructor.
 * Format 2 categories use pack_item_explore2 at wrap-content height, and all others use
 * pack_item_explore3 at twice the width, with height equal to width / 1.5. Tray icons follow the
 * same flow as in CategoryPacksAdapter: a recorded hqTrayImageFile is loaded from disk with Glide,
 * and a missing or unreadable one triggers loadTrayImage. That method downloads the image, saves
 * two files in the background and records their names on the pack in a Realm transaction.
 */
package app.stickers.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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

public class ExplorePacksAdapter extends RecyclerView.Adapter<ExplorePacksAdapter.ExplorePackViewHolder> {
    private LayoutInflater inflater;
    private OnPackClickListener listener;
    private Category category;
    private Realm realm;
    private Context context;
    /**
     * The display width in pixels, read once per adapter. A new adapter is built on every outer
     * bind, so it is measured again then.
     */
    private int screenWidth;

    public class ExplorePackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        TextView publisherText;
        ImageView trayIcon;
        LinearLayout itemContainer;
        RelativeLayout background;

        ExplorePackViewHolder(View itemView){
            super(itemView);

            nameText = itemView.findViewById(R.id.packName);
            publisherText = itemView.findViewById(R.id.floatingBarLabelLeft);
            trayIcon = itemView.findViewById(R.id.packTrayIcon);
            itemContainer = itemView.findViewById(R.id.itemContainer);
            background = itemView.findViewById(R.id.backgroundItem);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // There is no header here, so the adapter position is the pack index directly.
                listener.onPackClick(category.sticker_packs.packs.get(getAdapterPosition()));
            }
        }
    }

    public ExplorePacksAdapter(Context context, Category category, Realm realm, OnPackClickListener listener){
        inflater = LayoutInflater.from(context);
        this.category = category;
        this.listener = listener;
        this.realm = realm;
        this.context = context;

        // Point.x after getSize is the display width in pixels used for every item size below.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
    }


    @Override
    public ExplorePackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // viewType comes from getItemViewType: 0 only for format 2 categories.
        if(viewType == 0)
            view = inflater.inflate(R.layout.pack_item_explore2, parent, false);
        else
            view = inflater.inflate(R.layout.pack_item_explore3, parent, false);

        return new ExplorePackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExplorePackViewHolder holder, int position) {

        StickerPack pack = category.sticker_packs.packs.get(position);

        holder.nameText.setText(pack.name);
        holder.publisherText.setText(pack.getPublisher());

        // Unlike CategoryPacksAdapter, this requires a leading '#', so "FF8800" gets the #F2F2F2
        // fallback. A string that starts with '#' but does not parse is caught and also gets the
        // fallback.
        if(pack.color != null && pack.color.startsWith("#")) {

            try {
                holder.background.getBackground().setColorFilter(Color.parseColor(pack.color), PorterDuff.Mode.MULTIPLY);
            } catch(Exception e) {
                e.printStackTrace();
                holder.background.getBackground().setColorFilter(Color.parseColor("#F2F2F2"), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            holder.background.getBackground().setColorFilter(Color.parseColor("#F2F2F2"), PorterDuff.Mode.MULTIPLY);
        }

        double normalItemWidth;

        if(category.format == 2) {
            // With a 1080 px screen and dpToPx(60) = 180, this gives (1080 − 180) / 1.9 ≈ 473.7
            // px, truncated to 473 below.
            normalItemWidth = ((double)screenWidth - (double)ViewUtils.dpToPx(60.0F)) / 1.9;

            holder.itemContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        else {
            // With the same numbers this gives about 947.4 px wide and (int)(947.4 / 1.5) = 631 px
            // high.
            normalItemWidth = (((double)screenWidth - (double)ViewUtils.dpToPx(60.0F)) / 1.9) * 2;

            holder.itemContainer.getLayoutParams().height = (int) (normalItemWidth / 1.5);
        }



        // the last item also gets padding on its right side
        if(position == category.sticker_packs.packs.size() - 1) {

            // The width grows by the same 20 dp as the added right padding, so the content width
            // matches the other items. Both branches set padding and width because a recycled row
            // may come from the last position.
            holder.itemContainer.setPadding(ViewUtils.dpToPx(20.0F), 0, ViewUtils.dpToPx(20.0F), 0);

            holder.itemContainer.getLayoutParams().width = (int)normalItemWidth + ViewUtils.dpToPx(20.0F);
        } else {
            holder.itemContainer.setPadding(ViewUtils.dpToPx(20.0F), 0, 0, 0);

            holder.itemContainer.getLayoutParams().width = (int)normalItemWidth;
        }


        // hqTrayImageFile is set only by loadTrayImage, so null means the image must be downloaded
        // first.
        if (pack.hqTrayImageFile == null) {
            // A recycled row drops the previous pack's image and any load still pending for it.
            Glide.with(context).clear(holder.trayIcon);
            holder.trayIcon.setImageResource(R.drawable.placeholder);
            loadTrayImage(pack, holder);
        } else {

            // This Handler is bound to the looper of the thread running onBindViewHolder, so the
            // retry from Glide's failure callback runs there.
            final Handler handler = new Handler();

            // into() replaces any earlier Glide request on this view, so the cache path needs no
            // explicit clear.
            Glide.with(context)
                    .load(ImageFiles.getCacheFile(pack.identifier, pack.hqTrayImageFile))
                    .placeholder(R.drawable.placeholder)
                    .listener(new RequestListener<Drawable>() {
                        private void retryLoadTrayImage(StickerPack pack, RecyclerView.ViewHolder holder) {
                            loadTrayImage(pack, (ExplorePackViewHolder) holder);
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // cached file could not be loaded, download it again
                            handler.post(() -> retryLoadTrayImage(pack, holder));

                            // Returning false lets Glide still apply its own failure handling to
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            // Returning false lets Glide set the drawable on trayIcon itself.
                            return false;
                        }
                    })
                    .into(holder.trayIcon);
        }

    }

    @Override
    public int getItemCount() {
        // One item per pack, so an empty category gives an empty strip.
        return category.sticker_packs.packs.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The type depends only on the category, so every item in one strip shares a layout.
        if (category.format == 2)
            return 0;
        else
            return 1;
    }

    /**
     * Downloads the tray image, shows it if the row still holds this pack, and records both cache
     * file names on the pack. It needs context to be an AppCompatActivity.
     */
    private void loadTrayImage(final StickerPack pack, final ExplorePackViewHolder holder) {

        ApiClient.getInstance().downloadImage(pack.hq_tray_url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    if(!((AppCompatActivity) context).isFinishing()) {
                        // decodeStream returns null for undecodable bytes, and then nothing is
                        // saved or recorded.
                        final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());

                        if (bitmap != null) {



                            String identifier = pack.identifier;

                            final String fileName = ImageFiles.buildFileName(pack.hq_tray_url, "-tray");
                            final String hqFileName = ImageFiles.buildFileName(pack.hq_tray_url, "-hq-tray");

                            // The file writes run unawaited, so the names below can be recorded
                            // before the files exist.
                            new Thread(() ->{

                                ImageFiles.saveThumbnail(bitmap, identifier, fileName);

                                ImageFiles.saveStickerWebp(bitmap, identifier, hqFileName);

                            }).start();

                            // The views and this Realm instance are used on the main thread only.
                            new Handler(Looper.getMainLooper()).post(() ->{
                                // The row may have been recycled for another pack meanwhile.
                                int shown = holder.getAdapterPosition();
                                // NO_POSITION means the holder no longer has a position. Otherwise
                                // the position indexes the pack list directly.
                                if (shown != RecyclerView.NO_POSITION && pack.equals(category.sticker_packs.packs.get(shown)))
                                    holder.trayIcon.setImageBitmap(bitmap);

                                // The changes to the managed pack must happen inside a write
                                // transaction.
                                realm.beginTransaction();

                                pack.trayImageFile = fileName;
                                pack.hqTrayImageFile = hqFileName;
                                pack.updateDataVersion();

                                realm.commitTransaction();

                            });

                        }
                    }
                    // The body is closed on every non-null response, which releases the HTTP
                    // connection.
                    response.body().close();
                }
            }


            // On failure the placeholder stays, and the next bind retries because hqTrayImageFile
            // is still null.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }



}
