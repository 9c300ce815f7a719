/*
 * Places texts, emojis and bitmaps as movable views over a PhotoEditorView. Each add method goes
 * through addEditable, which wraps the content in two frames, adds it centred to the parent,
 * records it in addedViews and selects it. Only one view is selected at a time: select and
 * deselectAll move a dashed white border and report the change to the PhotoEditorListener. One
 * MoveListener per added view turns touches into selection, translation, scale and tap or drag
 * callbacks. getBitmapAsync maps the parent's coordinates back into source-bitmap pixels to render
 * everything into one bitmap; a listener has to be set before anything is added or the picture is
 * tapped.
 */
package io.dorrolor.stickery.Views.PhotoEditorView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.spacemushrooms.stickery.R;

import app.purchase.ViewUtils;

import io.dorrolor.stickery.Views.MagicTextView;

import java.util.ArrayList;

/**
 * Adds texts, emojis and images over the picture of a PhotoEditorView. Each added view is a
 * FrameLayout holding a FrameLayout (the frame, bordered while selected) that holds the content:
 * a MagicTextView (id boxContent for texts) or an ImageView. Added views are moved by dragging
 * and, with zoom enabled, scaled by pinching.
 */
public class PhotoEditor {
    /**
     * Holds the outer frames in the order they were added. getBitmapAsync draws them in this
     * order, so later views end up on top, and the listener receives positions in this list.
     */
    public ArrayList<View> addedViews = new ArrayList<>();

    private final Context context;
    private final PhotoEditorView parentView;
    private final boolean zoomEnabled;
    private PhotoEditorListener listener;
    /**
     * The selected outer frame, or null when nothing is selected.
     */
    private View selectedView;

    private PhotoEditor(Builder builder) {
        context = builder.context;
        parentView = builder.parentView;
        zoomEnabled = builder.zoomEnabled;
        // A tap on the picture itself clears the selection and closes the menus.
        parentView.setOnClickListener(v -> {
            deselectAll();
            // Called without a null check, so setOnPhotoEditorListener must have run before the
            // first tap on the picture.
            listener.onSubmenusDismissed();
        });
    }

    public void setOnPhotoEditorListener(PhotoEditorListener listener) {
        this.listener = listener;
    }

    public void addText(String text, int color) {
        // Texts are 30sp. The boxContent id is what setText looks up from the outer view; emoji
        // boxes get no id, so setText is only for views made by addText.
        MagicTextView textView = createTextBox(text, 30);
        textView.setId(R.id.boxContent);
        textView.setTextColor(color);
        addEditable(textView, EditableType.TEXT);
    }

    /**
     * Replaces the text of an added text view.
     */
    public void setText(View view, String text) {
        ((TextView) view.findViewById(R.id.boxContent)).setText(text);
    }

    public void addEmoji(String emoji) {
        addEditable(createTextBox(emoji, 50), EditableType.EMOJI);
    }

    public void addBitmap(Bitmap bitmap) {
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        imageView.setAdjustViewBounds(true);
        // With adjustViewBounds, the caps keep the aspect ratio inside a 150dp square; for
        // example, a 600x300 bitmap is shown 150dp wide and 75dp high.
        imageView.setMaxWidth(ViewUtils.dpToPx(150));
        imageView.setMaxHeight(ViewUtils.dpToPx(150));
        addEditable(imageView, EditableType.IMAGE);
    }

    /**
     * Removes the border of the selected view and reports it as deselected. Does nothing when
     * nothing is selected.
     */
    public void deselectAll() {
        if (selectedView == null) {
            return;
        }
        // The field is cleared before the listener is told, so the listener already sees nothing
        // selected; indexOf gives -1 for a view that is not in the list.
        View view = selectedView;
        selectedView = null;
        ((ViewGroup) view).getChildAt(0).setBackground(null);
        listener.onElementDeselected((EditableType) view.getTag(), addedViews.indexOf(view));
    }

    /**
     * Draws the picture with everything added over it (selection cleared) into a bitmap the size
     * of the source bitmap, on the main thread, and hands it to the callback there.
     */
    public void getBitmapAsync(BitmapLoadCallback callback) {
        // post always queues the work, even on the main thread, so it runs after the work already
        // waiting in the queue.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                deselectAll();
                ImageView source = parentView.getSource();
                Bitmap sourceBitmap = ((BitmapDrawable) source.getDrawable()).getBitmap();
                // Where the picture is shown inside the PhotoEditorView.
                RectF shown = new RectF(0, 0, source.getDrawable().getIntrinsicWidth(), source.getDrawable().getIntrinsicHeight());
                // The image matrix takes the drawable's bounds into the ImageView's content area;
                // adding the view's position and padding gives coordinates in the parent.
                source.getImageMatrix().mapRect(shown);
                shown.offset(source.getLeft() + source.getPaddingLeft(), source.getTop() + source.getPaddingTop());

                Bitmap result = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                // Drawn before any transform, so the source lands one to one in the result.
                canvas.drawBitmap(sourceBitmap, 0, 0, null);
                // For example, a 1000x500 bitmap shown at 500x250 starting at (20, 40) gives a
                // scale of 2; a parent point (270, 165) then maps to ((270-20)*2, (165-40)*2) =
                // (500, 250).
                canvas.scale(sourceBitmap.getWidth() / shown.width(), sourceBitmap.getHeight() / shown.height());
                canvas.translate(-shown.left, -shown.top);
                for (View view : addedViews) {
                    canvas.save();
                    canvas.translate(view.getLeft(), view.getTop());
                    // getLeft and getTop give the layout position, and getMatrix adds the
                    // translation and scale set by MoveListener, so drags and pinches are
                    // reproduced in the result.
                    canvas.concat(view.getMatrix());
                    view.draw(canvas);
                    canvas.restore();
                }
                callback.onSuccess(result);
            } catch (Exception e) {
                // Failures are reported here rather than thrown, for example a ClassCastException
                // when the source drawable is not a BitmapDrawable.
                callback.onError(e);
            }
        });
    }

    /**
     * Emojis offered next to the ornaments: the smileys block and some other common ones.
     */
    public static ArrayList<String> getEmojis(Context context) {
        ArrayList<String> emojis = new ArrayList<>();
        // Inclusive range of 80 code points; toChars turns each one into a surrogate pair.
        for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) {
            emojis.add(new String(Character.toChars(codePoint)));
        }
        int[] others = {0x1F44D, 0x1F44C, 0x1F44F, 0x1F64C, 0x1F4AA, 0x2764, 0x1F494, 0x1F495,
                0x1F525, 0x1F4AF, 0x2728, 0x2B50, 0x1F31F, 0x1F308, 0x1F389, 0x1F381, 0x1F382,
                0x1F436, 0x1F431, 0x1F43C, 0x1F984, 0x1F355, 0x1F354, 0x1F37A};
        // 24 more entries, for 104 in total; code points below 0x10000 become one-char strings.
        for (int codePoint : others) {
            emojis.add(new String(Character.toChars(codePoint)));
        }
        return emojis;
    }

    private MagicTextView createTextBox(String text, int textSizeSp) {
        MagicTextView textView = new MagicTextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setGravity(Gravity.CENTER);
        // Room for the outline around the letters.
        textView.setPadding(ViewUtils.dpToPx(6), ViewUtils.dpToPx(2), ViewUtils.dpToPx(6), ViewUtils.dpToPx(2));
        return textView;
    }

    /**
     * The outer frame carries the type tag, the touch listener, translation and scale. The inner
     * frame's 4dp padding places the selection border around the content. Every new view starts
     * centred in the parent and selected.
     */
    private void addEditable(View content, EditableType type) {
        FrameLayout frame = new FrameLayout(context);
        frame.setPadding(ViewUtils.dpToPx(4), ViewUtils.dpToPx(4), ViewUtils.dpToPx(4), ViewUtils.dpToPx(4));
        frame.addView(content);

        FrameLayout view = new FrameLayout(context);
        view.setTag(type);
        view.addView(frame);
        view.setOnTouchListener(new MoveListener());
        parentView.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addedViews.add(view);
        select(view);
    }

    private void select(View view) {
        // Only one border is shown at a time; selecting the same view again replaces its border
        // with a new one.
        if (selectedView != null && selectedView != view) {
            ((ViewGroup) selectedView).getChildAt(0).setBackground(null);
        }
        selectedView = view;
        GradientDrawable border = new GradientDrawable();
        // 1dp white stroke drawn as 4dp dashes with 3dp gaps.
        border.setStroke(ViewUtils.dpToPx(1), Color.WHITE, ViewUtils.dpToPx(4), ViewUtils.dpToPx(3));
        ((ViewGroup) view).getChildAt(0).setBackground(border);
        listener.onElementSelected(view, (EditableType) view.getTag());
    }

    /**
     * Distance between the first two pointers, in the touched view's local and unscaled units.
     */
    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /**
     * Selects an added view on touch, moves it with the finger, scales it with two fingers and
     * reports a touch that neither moved nor scaled it as a tap.
     */
    private class MoveListener implements View.OnTouchListener {
        private float lastX, lastY;
        private float startDistance, startScale;
        /**
         * dragging turns on once the touch slop is passed; tap is cleared by a drag or a second
         * finger; rebase makes the next move only reset the last position, so a change in finger
         * count does not make the view jump.
         */
        private boolean dragging, tap, rebase;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            EditableType type = (EditableType) view.getTag();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    select(view);
                    // Raw screen coordinates are used because moving the view changes its local
                    // coordinates, which would otherwise feed back into dx and dy.
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    dragging = false;
                    tap = true;
                    rebase = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    tap = false;
                    rebase = true;
                    if (zoomEnabled && event.getPointerCount() == 2) {
                        // Touch positions are in the view's own, unscaled units.
                        startDistance = distance(event) * view.getScaleX();
                        // Scaling is only set up when the count reaches exactly two; for other
                        // counts startDistance keeps its value, and it is 0 again after any finger
                        // lifts.
                        startScale = view.getScaleX();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    rebase = true;
                    // A value of 0 turns pinching off until a new second finger goes down.
                    startDistance = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (zoomEnabled && event.getPointerCount() >= 2 && startDistance > 0) {
                        // Both distances are on-screen lengths: if the fingers start 100px apart
                        // at scale 1 and spread to 150px, the new scale is 1 * 150 / 100 = 1.5.
                        float scale = startScale * distance(event) * view.getScaleX() / startDistance;
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                    if (rebase) {
                        rebase = false;
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        break;
                    }
                    float dx = event.getRawX() - lastX;
                    float dy = event.getRawY() - lastY;
                    // Until the slop is passed, lastX and lastY stay at the down point, so the
                    // first drag step applies the whole offset since the touch began.
                    if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(context).getScaledTouchSlop()) {
                        dragging = true;
                        tap = false;
                        listener.onElementDragStarted(type);
                    }
                    if (dragging) {
                        view.setTranslationX(view.getTranslationX() + dx);
                        view.setTranslationY(view.getTranslationY() + dy);
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        listener.onElementDragEnded(type);
                    } else if (tap) {
                        listener.onElementTapped(view, type, addedViews.indexOf(view));
                    }
                    break;
            }
            // Consuming every event keeps touches on added views from reaching the parent's click
            // listener, which would deselect them.
            return true;
        }
    }

    public static class Builder {
        private final Context context;
        private final PhotoEditorView parentView;
        /**
         * false unless setZoomEnabled is called, in which case two-finger scaling is off.
         */
        private boolean zoomEnabled;

        public Builder(Context context, PhotoEditorView parentView) {
            this.context = context;
            this.parentView = parentView;
        }

        public Builder setZoomEnabled(boolean zoomEnabled) {
            this.zoomEnabled = zoomEnabled;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }
}
