/*
 * Exposes typed fields for the views of the smart_cut_activity layout and a slot for a
 * RemoveBackgroundViewModel, and leaves binding behaviour to a subclass. inflate builds the layout
 * through ViewDataBinding.inflateInternal with no parent, returning the concrete binding for that
 * layout. The constructor stores each view it receives in a public final field.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.spacemushrooms.stickery.R;
import removebackground.RemoveBackgroundViewModel;

public abstract class SmartCutActivityBinding extends ViewDataBinding {
    public final ImageView backButton;

    public final LinearLayout eraseViewLayout;

    public final ImageView freeHandPreviewView;

    public final View magicLoadingView;

    public final ImageView imageView;

    public final TextView nextButton;

    public final ConstraintLayout backgroundRemoverView;

    public final CardView magicSeekbarCard;

    public final SeekBar magicSeekbar;

    public final LinearLayout topBar;

    /**
     * Written by setViewModel. No accessor is declared here, so only subclasses and this package
     * can read it.
     */
    protected RemoveBackgroundViewModel viewModel;

    protected SmartCutActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView backButton,
            LinearLayout eraseViewLayout,
            ImageView freeHandPreviewView,
            View magicLoadingView,
            ImageView imageView,
            TextView nextButton,
            ConstraintLayout backgroundRemoverView,
            CardView magicSeekbarCard,
            SeekBar magicSeekbar,
            LinearLayout topBar) {
        // SmartCutActivityBindingImpl passes 0 here because it registers no observed sources.
        super(_bindingComponent, _root, _localFieldCount);
        this.backButton = backButton;
        this.eraseViewLayout = eraseViewLayout;
        this.freeHandPreviewView = freeHandPreviewView;
        this.magicLoadingView = magicLoadingView;
        this.imageView = imageView;
        this.nextButton = nextButton;
        this.backgroundRemoverView = backgroundRemoverView;
        this.magicSeekbarCard = magicSeekbarCard;
        this.magicSeekbar = magicSeekbar;
        this.topBar = topBar;
    }

    public abstract void setViewModel(RemoveBackgroundViewModel viewModel);

    public static SmartCutActivityBinding inflate(LayoutInflater inflater) {
        // Uses the app-wide default DataBindingComponent.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static SmartCutActivityBinding inflate(LayoutInflater inflater,
            Object component) {
        // A null parent with attachToRoot false returns a detached view tree, whose root the
        // caller installs itself.
        return ViewDataBinding.inflateInternal(inflater, R.layout.smart_cut_activity, null, false, component);
    }
}
