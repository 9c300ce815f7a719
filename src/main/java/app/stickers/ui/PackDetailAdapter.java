/*
 * Backs a RecyclerView that shows one header row followed by one row for each sticker of a pack.
 * getItemViewType picks the header kind by whether an artist is present, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it. A sticker or artist image comes
 * from a cached file, a Base64 string, or a network download. A download is decoded, written to
 * the cache and then recorded in Realm on the main looper. The pack, the artist and the Realm
 * instance are shared by every row, and sticker taps and the artist header's height are reported
 * through PackDetailListener.
 */
package app.stickers.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.spacemushrooms.stickery.R;

import data.ApiClient;

import app.purchase.ImageFiles;

import io.dorrolor.stickery.Models.Artist;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Views.CircleImageView;
import io.realm.Realm;

import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manage a recycler view that has 3 different types of cells:
 *  - Header: A cell at the top of our list, shown when the pack has no artist. It displays the name of the
 *  pack and its publisher.
 *  - ArtistItem: It's shown at the top when the pack has an artist. It displays the name of the pack and the
 *  information about the artist.
 *
 *  - StickerItem: It's the actual sticker. Always shown and it has an image and a background.
 */
public class PackDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Built once from the constructor's context and reused for every header and sticker row in
     * onCreateViewHolder.
     */
    private LayoutInflater inflater;
    /**
     * The download callbacks cast this to AppCompatActivity to check isFinishing, so it must be an
     * activity of that type and not an application context.
     */
    private Context context;
    private StickerPack pack;
    private Artist artist;
    private List<Sticker> stickers;
    /**
     * Written only from callbacks posted to the main looper, inside begin/commit transaction
     * pairs.
     */
    private Realm realm;
    private PackDetailListener listener;
    /**
     * When true, the header of a pack without an artist hides its extraSpace view; the shorter
     * constructor passes false.
     */
    private boolean hideExtraSpace;

    /**
     * Stores the references as given. The stickers list is read by adapter position, so list index
     * 0 is adapter position 1, just below the header.
     */
    public PackDetailAdapter(Context context, List<Sticker> stickers, StickerPack pack, Artist artist, Realm realm, boolean hideExtraSpace, PackDetailListener listener) {
        inflater = LayoutInflater.from(context);
        this.stickers = stickers;
        this.listener = listener;
        this.pack = pack;
        this.artist = artist;
        this.realm = realm;
        this.context = context;
        this.hideExtraSpace = hideExtraSpace;
    }

    /**
     * Same as the full constructor with hideExtraSpace set to false.
     */
    public PackDetailAdapter(Context context, List<Sticker> stickers, StickerPack pack, Artist artist, Realm realm, PackDetailListener listener) {
        this(context, stickers, pack, artist, realm, false, listener);
    }

    /**
     * Onclick listener for all our social media links so we open them with an ACTION_VIEW intent
     */
    private View.OnClickListener clickListener = view -> openLink(view);

    /**
     * The URL comes from the view's tag, which is set when the social icons are built. Any
     * exception from parsing or from startActivity, for example when no app can handle the intent,
     * shows the invalid-link toast instead of ending the activity.
     */
    private void openLink(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.valueOf(view.getTag())));
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.the_link_is_invalid), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one row for the header: 12 stickers give 13 rows, and an empty list still shows the
     * header.
     */
    @Override
    public int getItemCount() {
        return stickers.size() + 1;
    }

    /**
     * 0 is the header without an artist, 1 is the header with an artist, and 2 is a sticker;
     * onCreateViewHolder relies on these same numbers.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            if (artist != null) {
                return 1;
            }
            return 0;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Stickers
        if (holder instanceof StickerHolder) {
            // Subtracts one for the header row: position 3 reads stickers.get(2).
            Sticker sticker = stickers.get(position - 1);

            // A tray-icon sticker gets the stroked rounded background; all others get the plain
            // one.
            if (sticker.is_tray_icon) {
                ((StickerHolder) holder).stickerBackground.setBackground(context.getDrawable(R.drawable.rounded_15_stroke));
            } else {
                ((StickerHolder) holder).stickerBackground.setBackground(context.getDrawable(R.drawable.rounded_15));
            }

            // The order sets the priority. A download starts only when there is a URL but no file
            // name, a cached file wins over image_data, and when all three are missing the image
            // view is not touched.
            if (sticker.imageFileName == null && sticker.image_url != null) {
                // If the sticker doesn't have a file name but it has a URL, we are going to download the image and assign the
                // file name.
                ApiClient.getService()
                        .downloadFile(sticker.image_url)
                        .enqueue(new Callback<ResponseBody>() {

                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                final ResponseBody responseBody = response.body();
                                // The body is used only while the activity is not finishing; it is
                                // still closed below in either case.
                                if (responseBody != null && !((AppCompatActivity) context).isFinishing()) {

                                    // decodeStream returns null for data it cannot decode, and
                                    // then nothing is saved or recorded.
                                    Bitmap bitmap = BitmapFactory.decodeStream(responseBody.byteStream());
                                    if (bitmap != null) {
                                        // Copied before the thread starts so the background work
                                        // does not read pack or sticker fields.
                                        final String identifier = pack.identifier;
                                        final String fileName = ImageFiles.buildFileName(sticker.image_url, null);
                                        // The file is written on a background thread, and the
                                        // main-looper post comes only after saveSticker returns.
                                        // So imageFileName is set in Realm only once the cached
                                        // file exists.
                                        new Thread(() -> {
                                            saveSticker(bitmap, identifier, fileName);
                                            // Once the file is written, the view update and the
                                            // Realm write are posted to the main looper so they run
                                            // on the thread that owns this Realm instance and the
                                            // views.
                                            new Handler(Looper.getMainLooper())
                                                    .post(() -> applySticker(holder, bitmap, sticker, fileName));
                                        }).start();
                                    }
                                }
                                // Closed whether or not it was decoded, so the response stream is
                                // always released.
                                if (responseBody != null) responseBody.close();
                            }

                            // A failed download changes nothing. imageFileName stays null, so the
                            // next bind of this row requests the image again.
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                            }

                            // Runs on the main thread, where the views and this Realm instance are
                            // used.
                            private void applySticker(RecyclerView.ViewHolder viewHolder, Bitmap bitmap, Sticker sticker, String fileName) {
                                // The holder may have been recycled for another sticker meanwhile.
                                int shown = viewHolder.getAdapterPosition();
                                // shown > 0 skips the header and the -1 returned for a holder with
                                // no position. The bitmap is set only if the holder still shows
                                // this same sticker, but the Realm update below runs either way.
                                if (shown > 0 && sticker.equals(stickers.get(shown - 1)))
                                    ((StickerHolder) viewHolder).stickerImage.setImageBitmap(bitmap);
                                // The file name and the pack's data version are changed in one
                                // transaction, so both are committed together.
                                realm.beginTransaction();
                                sticker.imageFileName = fileName;
                                pack.updateDataVersion();
                                realm.commitTransaction();
                            }

                            // Writes to getCacheFile(pack identifier, file name), the same path
                            // that the Glide branch and StickerHolder.onClick read.
                            private static void saveSticker(Bitmap bitmap, String packIdentifier, String fileName) {
                                ImageFiles.saveBitmap(bitmap, ImageFiles.getCacheFile(packIdentifier, fileName));
                            }
                        });
            } else if (sticker.imageFileName != null) {
                // Common route for stickers that already have a downloaded file saved in local storage.
                Glide.with(context)
                        .load(ImageFiles.getCacheFile(pack.identifier, sticker.imageFileName))
                        .placeholder(R.drawable.placeholder_center)
                        .into(((StickerHolder) holder).stickerImage);
            } else if (sticker.image_data != null) {
                // Base64 encoded image stored in the realm database.
                byte[] decodedBytes = Base64.decode(sticker.image_data, Base64.DEFAULT);
                // decodeByteArray returns null for invalid bytes, and setImageBitmap(null) then
                // leaves the row without an image.
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                ((StickerHolder) holder).stickerImage.setImageBitmap(decodedBitmap);
            }

        } else if (holder instanceof OwnPackHolder) {
            // Header (pack without artist)
            ((OwnPackHolder) holder).packName.setText(pack.name);
            ((OwnPackHolder) holder).floatingLabel.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.by_author_s), pack.getPublisher()));

            // Only hides the view. Since the flag is fixed for the adapter, no bind ever needs to
            // show it again.
            if (hideExtraSpace) {
                ((OwnPackHolder) holder).extraSpace.setVisibility(View.GONE);
            }
        } else if (holder instanceof ArtistHolder) {
            // Header (pack with artist)
            ((ArtistHolder) holder).packName.setText(pack.name);
            ((ArtistHolder) holder).artistName.setText(artist.name);
            ((ArtistHolder) holder).artistTitle.setText(artist.title);
            ((ArtistHolder) holder).artistDesc.setText(artist.description);

            // A missing stored file name for the artist picture starts a download from
            // artist.image_url.
            if (artist.image_file_name == null) {
                // Download the required image from the server

                ApiClient.getService()
                        .downloadFile(artist.image_url)
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                final ResponseBody responseBody = response.body();
                                // Same guard as the sticker download: no work once the activity is
                                // finishing.
                                if (responseBody != null && !((AppCompatActivity) context).isFinishing()) {
                                    final Bitmap bitmap = BitmapFactory.decodeStream(responseBody.byteStream());
                                    if (bitmap != null) {
                                        final String fileName = ImageFiles.buildFileName(artist.image_url, null);
                                        // Unlike the sticker path, the main-looper post is made
                                        // right away and is not ordered after this background
                                        // write.
                                        new Thread(() -> saveArtistImage(bitmap, fileName)).start();
                                        new Handler(Looper.getMainLooper())
                                                .post(() -> applyArtistImage(holder, bitmap, fileName));
                                    }
                                }
                                if (responseBody != null) responseBody.close();
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                            }

                            // Sets the picture without a position check; this holder is the single
                            // header row.
                            private void applyArtistImage(RecyclerView.ViewHolder viewHolder, Bitmap bitmap, String fileName) {
                                ((ArtistHolder) viewHolder).profileImage.setImageBitmap(bitmap);
                                realm.beginTransaction();
                                artist.image_file_name = fileName;
                                pack.updateDataVersion();
                                realm.commitTransaction();
                            }

                            private static void saveArtistImage(Bitmap bitmap, String fileName) {
                                // Saved under the "artists" folder, which the Glide branch below
                                // reads through getCacheFile("artists", name).
                                ImageFiles.saveStickerWebp(bitmap, "artists", fileName);
                            }
                        });
            } else {
                Glide.with(context)
                        .load(ImageFiles.getCacheFile("artists", artist.image_file_name))
                        .placeholder(R.drawable.placeholder_center)
                        .into(((ArtistHolder) holder).profileImage);
            }


            // The layout listener removes itself on its first call, so each bind reports the
            // header height once, after layout has given it a real value.
            if (listener != null) {
                // If we have a listener, report the measured height of the header to it.
                ((ArtistHolder) holder).headerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ((ArtistHolder) holder).headerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        listener.onHeaderMeasured(((ArtistHolder) holder).headerContainer.getHeight());
                    }
                });
            }

            // Icons are added only while the flex is empty, so binding the same holder again adds
            // no duplicate icons. Each network whose link is null or empty is skipped, and the
            // order of the checks is the order of the icons.
            if (((ArtistHolder) holder).socialFlex.getChildCount() == 0) {
                // Add an icon for each social network link of the artist, using the local icon for that network.
                if (artist.website != null && !artist.website.equals("")) {
                    // Inflated without a parent; it is attached by the addView call at the end of
                    // this block.
                    View social_network_item = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = (ImageView) social_network_item.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.website));
                    // The tag carries the link that openLink reads when the icon is tapped.
                    imageView.setTag(artist.website);
                    imageView.setOnClickListener(clickListener);
                    ((ArtistHolder) holder).socialFlex.addView(social_network_item);
                }

                // Each block below repeats the website pattern for one more network, with its own
                // icon and link field.
                if (artist.dribbble != null && !artist.dribbble.equals("")) {
                    View social_network_item = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = (ImageView) social_network_item.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.dribbble));
                    imageView.setTag(artist.dribbble);
                    imageView.setOnClickListener(clickListener);
                    ((ArtistHolder) holder).socialFlex.addView(social_network_item);
                }

                if (artist.behance != null && !artist.behance.equals("")) {
                    View social_network_item = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = (ImageView) social_network_item.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.behance));
                    imageView.setTag(artist.behance);
                    imageView.setOnClickListener(clickListener);
                    ((ArtistHolder) holder).socialFlex.addView(social_network_item);
                }

                if (artist.instagram != null && !artist.instagram.equals("")) {
                    View social_network_item = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = (ImageView) social_network_item.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.insta));
                    imageView.setTag(artist.instagram);
                    imageView.setOnClickListener(clickListener);
                    ((ArtistHolder) holder).socialFlex.addView(social_network_item);
                }

                if (artist.twitter != null && !artist.twitter.equals("")) {
                    View social_network_item = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = (ImageView) social_network_item.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.twitter));
                    imageView.setTag(artist.twitter);
                    imageView.setOnClickListener(clickListener);
                    ((ArtistHolder) holder).socialFlex.addView(social_network_item);
                }

                if (artist.facebook != null && !artist.facebook.equals("")) {
                    View social_network_item = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = (ImageView) social_network_item.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.facebook));
                    imageView.setTag(artist.facebook);
                    imageView.setOnClickListener(clickListener);
                    ((ArtistHolder) holder).socialFlex.addView(social_network_item);
                }

                if (artist.tumblr != null && !artist.tumblr.equals("")) {
                    View social_network_item = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = (ImageView) social_network_item.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.tumbrl));
                    imageView.setTag(artist.tumblr);
                    imageView.setOnClickListener(clickListener);
                    ((ArtistHolder) holder).socialFlex.addView(social_network_item);
                }

                if (artist.linkedin != null && !artist.linkedin.equals("")) {
                    View social_network_item = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = (ImageView) social_network_item.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.linkedin));
                    imageView.setTag(artist.linkedin);
                    imageView.setOnClickListener(clickListener);
                    ((ArtistHolder) holder).socialFlex.addView(social_network_item);
                }

                if (artist.creative_market != null && !artist.creative_market.equals("")) {
                    View social_network_item = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = (ImageView) social_network_item.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.creative));
                    imageView.setTag(artist.creative_market);
                    imageView.setOnClickListener(clickListener);
                    ((ArtistHolder) holder).socialFlex.addView(social_network_item);
                }
            }
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Maps the types from getItemViewType to layouts; any type other than 0 or 1 gets a
        // sticker row.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.header_ownpack, parent, false);
            return new OwnPackHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.header_artist_pack, parent, false);
            return new ArtistHolder(view);
        } else {
            View view = inflater.inflate(R.layout.sticker_item, parent, false);
            return new StickerHolder(view);
        }

    }

    public interface PackDetailListener {
        /**
         * Called only with a non-null bitmap decoded in StickerHolder.onClick.
         */
        void onStickerClick(Sticker sticker, Bitmap actualImage);

        /**
         * Receives the artist header's height in pixels; the header without an artist never calls
         * it.
         */
        void onHeaderMeasured(int height);

    }

    /**
     * Header ViewHolder
     */
    public class OwnPackHolder extends RecyclerView.ViewHolder {
        TextView packName;
        TextView floatingLabel;
        /**
         * Hidden in onBindViewHolder when hideExtraSpace is set.
         */
        View extraSpace;

        OwnPackHolder(View itemView) {
            super(itemView);
            packName = (TextView) itemView.findViewById(R.id.packName);
            floatingLabel = (TextView) itemView.findViewById(R.id.floatingBarLabelLeft);
            extraSpace = itemView.findViewById(R.id.extraSpace);
        }
    }

    /**
     * Artist ViewHolder
     */
    public class ArtistHolder extends RecyclerView.ViewHolder {
        TextView packName;
        TextView artistName;
        TextView artistTitle;
        TextView artistDesc;
        /**
         * Holds the social link icons; its child count also tells onBindViewHolder whether the
         * icons were already added.
         */
        FlexboxLayout socialFlex;
        CircleImageView profileImage;
        /**
         * Its height after layout is what onHeaderMeasured receives.
         */
        LinearLayout headerContainer;

        ArtistHolder(View itemView) {
            super(itemView);
            packName = (TextView) itemView.findViewById(R.id.packName);
            artistName = (TextView) itemView.findViewById(R.id.artistName);
            artistTitle = (TextView) itemView.findViewById(R.id.artistTitle);
            artistDesc = (TextView) itemView.findViewById(R.id.artistDesc);
            socialFlex = (FlexboxLayout) itemView.findViewById(R.id.socialFlex);
            profileImage = (CircleImageView) itemView.findViewById(R.id.profileImage);
            headerContainer = (LinearLayout) itemView.findViewById(R.id.headerContainer);
        }
    }

    /**
     * Sticker ViewHolder
     */
    public class StickerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView stickerImage;
        RelativeLayout stickerBackground;

        StickerHolder(View itemView) {
            super(itemView);
            stickerImage = (ImageView) itemView.findViewById(R.id.stickerImage);
            stickerBackground = (RelativeLayout) itemView.findViewById(R.id.stickerBackground);
            // The whole row is tappable, not only the image.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Subtracts one for the header, as in onBindViewHolder.
            Sticker sticker = stickers.get(getAdapterPosition() - 1);
            Bitmap bitmap = null;
            // Here image_data is tried before the cached file, which is the reverse of the order
            // used in onBindViewHolder.
            if (sticker.image_data != null) {
                byte[] decodedBytes = Base64.decode(sticker.image_data, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            } else if (sticker.imageFileName != null) {
                // decodeFile returns null when the file is missing or cannot be decoded, and then
                // the listener is not called.
                bitmap = BitmapFactory.decodeFile(ImageFiles.getCacheFile(pack.identifier, sticker.imageFileName).getAbsolutePath());
            }

            if (listener != null && bitmap != null) {
                // Reads the sticker from the list again at the holder's current position.
                listener.onStickerClick(stickers.get(getAdapterPosition() - 1), bitmap);
            }
        }
    }
}
