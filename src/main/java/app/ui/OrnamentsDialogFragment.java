/*
 * Presents a bottom sheet with a grid of ornament images followed by emoji characters, and reports
 * the tapped item to an OrnamentListener before closing. setupDialog inflates the content and
 * attaches a sheet callback that dismisses the fragment once the sheet is swiped hidden. It also
 * sets up a six-column grid whose span lookup gives ornaments two columns and emojis one.
 * OrnamentAdapter puts ornaments at positions 0 to ornaments.size() - 1 and emojis after them, and
 * the holder's click handler uses the same split to send either a bitmap or an emoji string.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.spacemushrooms.stickery.R;

import data.StickerRepository;

import io.dorrolor.stickery.Models.StudioItem;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.PhotoEditorView.PhotoEditor;

import java.util.ArrayList;

public class OrnamentsDialogFragment extends BottomSheetDialogFragment {
    private OrnamentListener listener;
    /**
     * Dismisses when the sheet reaches STATE_HIDDEN, so swiping the sheet away also ends the
     * fragment.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss();
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            };

    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.studio_ornaments_fragment, null);
        dialog.setContentView(contentView);
        // The content's parent is the sheet container, and its CoordinatorLayout params carry the
        // BottomSheetBehavior.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        //sets up the list of emojis
        RecyclerView rvEmoji = (RecyclerView) contentView.findViewById(R.id.rvEmoji);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 6);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Ornament positions take 2 of the 6 columns, so three fit per row; emojis take 1,
                // so six fit per row. With 4 ornaments, positions 0 to 2 fill row one, position 3
                // starts row two, and emojis 4 to 7 fill the remaining columns. The count must
                // match the adapter's ornament list for the split to line up.
                return (position <= StickerRepository.createOrnamentItems().size() - 1) ? 2 : 1;
            }
        });
        rvEmoji.setLayoutManager(layoutManager);
        rvEmoji.setAdapter(new OrnamentAdapter());
    }

    public void setListener(OrnamentListener listener) {
        this.listener = listener;
    }

    public class OrnamentAdapter extends RecyclerView.Adapter<OrnamentAdapter.OrnamentHolder> {

        /**
         * Both lists are read once, when the adapter is created; getItemCount is their combined
         * length.
         */
        ArrayList<String> emojis = PhotoEditor.getEmojis(getActivity());
        ArrayList<StudioItem> ornaments = StickerRepository.createOrnamentItems();

        @Override
        public int getItemCount() {
            return emojis.size() + ornaments.size();
        }

        @Override
        public void onBindViewHolder(OrnamentHolder holder, int position) {

            if (position <= ornaments.size() - 1) {
                // Holders are recycled between ornament and emoji rows, so each branch clears the
                // view the other branch fills.
                holder.emojiLabel.setText("");
                // Resolves the drawable whose resource name is stored in item_image, within this
                // app's package.
                holder.ornamentImage.setImageResource(getActivity()
                        .getResources()
                        .getIdentifier(ornaments.get(position).item_image,
                                "drawable",
                                getActivity().getApplicationInfo().packageName));            } else {
                holder.ornamentImage.setImageBitmap(null);
                // Emoji index is offset by the number of ornaments; for example, with 4 ornaments,
                // position 6 shows emoji 2.
                holder.emojiLabel.setText(emojis.get(position - ornaments.size()));
            }

        }

        @Override
        public OrnamentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ornament_item, parent, false);

            return new OrnamentHolder(itemView);
        }

        class OrnamentHolder extends RecyclerView.ViewHolder {

            TextView emojiLabel;
            ImageViewButton ornamentImage;

            OrnamentHolder(View itemView) {
                super(itemView);
                emojiLabel = (TextView) itemView.findViewById(R.id.emoji);
                ornamentImage = (ImageViewButton) itemView.findViewById(R.id.ornament);
                itemView.setOnClickListener(this::onItemClick);
            }

            private void onItemClick(View v) {
                if (listener != null) {
                    if (getAdapterPosition() <= ornaments.size() - 1) {
                        // The bitmap comes from the drawable currently shown, which this cast
                        // requires to be a BitmapDrawable.
                        listener.onOrnamentSelected(null, ((BitmapDrawable) ornamentImage.getDrawable()).getBitmap());
                    } else {
                        listener.onOrnamentSelected(emojis.get(getAdapterPosition() - ornaments.size()), null);
                    }                }

                // The sheet closes on any tap, whether or not a listener is set.
                dismiss();
            }
        }
    }

    public interface OrnamentListener {

        /**
         * Exactly one argument is non-null: a bitmap for ornaments, or the emoji string for
         * emojis.
         */
        void onOrnamentSelected(String emojiUnicode, Bitmap bitmap);
    }

}
