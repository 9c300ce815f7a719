/*
 * Holds typed references to the views of the pro_details_modal layout and the ProSubsViewModel
 * bound to it, and leaves the binding logic to a subclass. The static inflate methods build the
 * layout through ViewDataBinding.inflateInternal, which returns the concrete binding registered
 * for that layout. The constructor stores each view it receives in a public final field, so
 * callers reach views without lookups. The view model is set through the abstract setViewModel and
 * read back through getViewModel.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.spacemushrooms.stickery.R;
import removebackground.ProSubsViewModel;

public abstract class ProDetailsModalBinding extends ViewDataBinding {
    public final LinearLayout contentLayout;

    public final ImageView imageView;

    public final LinearLayout optionsLayout;

    public final LinearLayout titleLayout;

    public final LinearLayout footerLayout;

    public final ConstraintLayout headerLayout;

    public final ImageView closeImage;

    public final CardView continueButton;

    public final ConstraintLayout bannerLayout;

    public final TextView premiumText;

    public final TextView freePeriodHintText;

    public final TextView greetingText;

    public final TextView privacyText;

    public final TextView termsText;

    public final ProgressBar progressBar;

    public final SwitchCompat trialSwitch;

    public final TextView greetingTitleText;

    public final TextView titleText;

    public final TextView subtitleText;

    public final TextView descriptionText;

    public final TextView detailText;

    public final TextView continueText;

    /**
     * Protected so the subclass can assign it in setViewModel and read it while binding. It stays
     * null until a model is set, and the binding code turns a null model into false, 0 or null
     * values.
     */
    protected ProSubsViewModel viewModel;

    protected ProDetailsModalBinding(Object _bindingComponent, View _root, int _localFieldCount,
            LinearLayout contentLayout,
            ImageView imageView,
            LinearLayout optionsLayout,
            LinearLayout titleLayout,
            LinearLayout footerLayout,
            ConstraintLayout headerLayout,
            ImageView closeImage,
            CardView continueButton,
            ConstraintLayout bannerLayout,
            TextView premiumText,
            TextView freePeriodHintText,
            TextView greetingText,
            TextView privacyText,
            TextView termsText,
            ProgressBar progressBar,
            SwitchCompat trialSwitch,
            TextView greetingTitleText,
            TextView titleText,
            TextView subtitleText,
            TextView descriptionText,
            TextView detailText,
            TextView continueText) {
        // _localFieldCount sizes the base class's table of observed sources. It must cover every
        // id the subclass passes to updateLiveDataRegistration; ProDetailsModalBindingImpl passes
        // 3, for ids 0 to 2.
        super(_bindingComponent, _root, _localFieldCount);
        this.contentLayout = contentLayout;
        this.imageView = imageView;
        this.optionsLayout = optionsLayout;
        this.titleLayout = titleLayout;
        this.footerLayout = footerLayout;
        this.headerLayout = headerLayout;
        this.closeImage = closeImage;
        this.continueButton = continueButton;
        this.bannerLayout = bannerLayout;
        this.premiumText = premiumText;
        this.freePeriodHintText = freePeriodHintText;
        this.greetingText = greetingText;
        this.privacyText = privacyText;
        this.termsText = termsText;
        this.progressBar = progressBar;
        this.trialSwitch = trialSwitch;
        this.greetingTitleText = greetingTitleText;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.descriptionText = descriptionText;
        this.detailText = detailText;
        this.continueText = continueText;
    }

    /**
     * ProDetailsModalBindingImpl stores the model, marks bit 0x8 dirty and requests a rebind, so
     * the views pick up the new model's LiveData values.
     */
    public abstract void setViewModel(ProSubsViewModel viewModel);

    public ProSubsViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Uses the app-wide default DataBindingComponent. attachToRoot has the same meaning as in
     * LayoutInflater.inflate: root supplies layout params even when the view is not attached.
     */
    public static ProDetailsModalBinding inflate(LayoutInflater inflater, ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ProDetailsModalBinding inflate(LayoutInflater inflater, ViewGroup root,
            boolean attachToRoot, Object component) {
        // inflateInternal inflates R.layout.pro_details_modal and returns the binding instance
        // created for that layout, typed as this class.
        return ViewDataBinding.inflateInternal(inflater, R.layout.pro_details_modal, root, attachToRoot, component);
    }
}
