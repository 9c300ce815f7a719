/*
 * Maps the smart_cut_activity views into the fields of SmartCutActivityBinding and holds a
 * RemoveBackgroundViewModel without binding any of its values to views. The root comes from slot 0
 * of the bindings array, and every other view is found by id through sViewsWithIds. No LiveData is
 * observed, so onFieldChange never reports a change and executeBindings only clears the dirty
 * flag.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.spacemushrooms.stickery.R;
import removebackground.RemoveBackgroundViewModel;

public class SmartCutActivityBindingImpl extends SmartCutActivityBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps ids to slots 1 to 10. Slot 0 is the tagged root layout.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.topBarSmart, 1);
        sViewsWithIds.put(R.id.backSmart, 2);
        sViewsWithIds.put(R.id.nextSmart, 3);
        sViewsWithIds.put(R.id.removeBackgroundFragmentBackgroundRemoverView, 4);
        sViewsWithIds.put(R.id.backgroundRemoverEraseViewLayout, 5);
        sViewsWithIds.put(R.id.imageView6, 6);
        sViewsWithIds.put(R.id.backgroundRemoverMagicLoadingView, 7);
        sViewsWithIds.put(R.id.backgroundRemoverFreeHandPreviewView, 8);
        sViewsWithIds.put(R.id.removeBackgroundFragmentMagicSeekbarLayout, 9);
        sViewsWithIds.put(R.id.removeBackgroundFragmentMagicSeekbarView, 10);
    }

    private final ConstraintLayout rootLayout;
    /**
     * Starts at -1, so hasPendingBindings is true until the first executeBindings. invalidateAll
     * sets the single bit 0x2.
     */
    private long dirtyFlags = -1;

    public SmartCutActivityBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 11 slots: the root at index 0 and the ten id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    private SmartCutActivityBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local fields, because nothing is observed.
        super(bindingComponent, root, 0
                , (ImageView) bindings[2]
                , (LinearLayout) bindings[5]
                , (ImageView) bindings[8]
                , (View) bindings[7]
                , (ImageView) bindings[6]
                , (TextView) bindings[3]
                , (ConstraintLayout) bindings[4]
                , (CardView) bindings[9]
                , (SeekBar) bindings[10]
                , (LinearLayout) bindings[1]
        );
        this.rootLayout = (ConstraintLayout) bindings[0];
        // Clears the root's binding tag. setRootTag then links the root view to this binding.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No sources are registered, so no field change ever needs a rebind.
        return false;
    }

    /** 5 is the bindable id of viewModel. */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != 5) {
            return false;
        }
        setViewModel((RemoveBackgroundViewModel) variable);
        return true;
    }

    @Override
    public void setViewModel(RemoveBackgroundViewModel viewModel) {
        // Only stores the model. No dirty bit or rebind follows, because no expression reads it.
        this.viewModel = viewModel;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // There is nothing to write to the views. Clearing the flags makes hasPendingBindings
            // return false.
            dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Requests a rebind whose only effect is to clear this bit again.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

}
