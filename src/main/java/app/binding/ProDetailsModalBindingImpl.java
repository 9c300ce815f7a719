/*
 * Drives the paywall modal from a ProSubsViewModel by observing three LiveData values (processing,
 * selectedIndex and loading) and turning them into visibilities and texts on the views inherited
 * from ProDetailsModalBinding. Changes arrive through onFieldChange or setViewModel, which set
 * bits in dirtyFlags and request a rebind. executeBindings later takes a snapshot of those bits,
 * clears them, and recomputes only the values whose inputs are dirty. Step 0 shows the welcome
 * screen and step 1 the offer screen. The trial switch writes back into the model through
 * onCheckedChanged, which sets loading and so starts another pass.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import callback.CheckedChangeListener;
import com.spacemushrooms.stickery.R;
import removebackground.ProSubsViewModel;

public class ProDetailsModalBindingImpl extends ProDetailsModalBinding implements CheckedChangeListener.CheckedChangeCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots 14 to 22 of the array built by mapBindings. These views carry no
     * binding expressions and are found by id, while slots 0 to 13 hold the views the layout tags
     * for binding.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.linearLayout5, 14);
        sViewsWithIds.put(R.id.linearLayout4, 15);
        sViewsWithIds.put(R.id.imageView, 16);
        sViewsWithIds.put(R.id.paywallContinueButton, 17);
        sViewsWithIds.put(R.id.progressBar2, 18);
        sViewsWithIds.put(R.id.paywallTermConditions, 19);
        sViewsWithIds.put(R.id.textView3, 20);
        sViewsWithIds.put(R.id.paywallPrivacy, 21);
        sViewsWithIds.put(R.id.paywallFreePeriodHintTextView, 22);
    }

    /**
     * Slot 4 of the bindings array. It is kept here, not in the base class, because only this
     * class changes its visibility.
     */
    private final Space spacer;
    /**
     * Created once in the constructor with source id 1, and attached to trialSwitch on a full
     * binding pass.
     */
    private final CompoundButton.OnCheckedChangeListener trialSwitchListener;
    /**
     * Holds one bit per pending input: 0x1 processing, 0x2 selectedIndex, 0x4 loading, 0x8 model
     * replaced, 0x10 full invalidate. Higher bits are set inside executeBindings to record which
     * branch a condition took. The starting value of -1 makes hasPendingBindings true before the
     * first invalidateAll.
     */
    private long dirtyFlags = -1;
    public ProDetailsModalBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 23 is the size of the bindings array, one slot for each index 0 to 22 that the private
        // constructor reads.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    private ProDetailsModalBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 reserves local field ids 0, 1 and 2, which executeBindings uses for the processing,
        // selectedIndex and loading LiveData.
        super(bindingComponent, root, 3
            , (LinearLayout) bindings[12]
            , (ImageView) bindings[16]
            , (LinearLayout) bindings[0]
            , (LinearLayout) bindings[10]
            , (LinearLayout) bindings[15]
            , (ConstraintLayout) bindings[14]
            , (ImageView) bindings[1]
            , (CardView) bindings[17]
            , (ConstraintLayout) bindings[7]
            , (TextView) bindings[9]
            , (TextView) bindings[22]
            , (TextView) bindings[11]
            , (TextView) bindings[21]
            , (TextView) bindings[19]
            , (ProgressBar) bindings[18]
            , (SwitchCompat) bindings[13]
            , (TextView) bindings[3]
            , (TextView) bindings[5]
            , (TextView) bindings[20]
            , (TextView) bindings[6]
            , (TextView) bindings[2]
            , (TextView) bindings[8]
            );
        // Clears the binding tags left on bound views after mapping. setRootTag then links the
        // root view to this binding.
        this.contentLayout.setTag(null);
        this.optionsLayout.setTag(null);
        this.titleLayout.setTag(null);
        this.spacer = (Space) bindings[4];
        this.spacer.setTag(null);
        this.closeImage.setTag(null);
        this.bannerLayout.setTag(null);
        this.premiumText.setTag(null);
        this.greetingText.setTag(null);
        this.trialSwitch.setTag(null);
        this.greetingTitleText.setTag(null);
        this.titleText.setTag(null);
        this.descriptionText.setTag(null);
        this.detailText.setTag(null);
        this.continueText.setTag(null);
        setRootTag(root);
        // Source id 1 comes back as sourceId in onCheckedChanged, which ignores it because this is
        // the only callback.
        this.trialSwitchListener = new CheckedChangeListener(this, 1);
        // Marks everything dirty, so the first pass registers all LiveData and writes every bound
        // view.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        // Locks on this because dirtyFlags is written by LiveData callbacks and setters and is
        // read and cleared in executeBindings.
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the flags rather than adding to them. 0x10 alone matches every mask
                // tested in executeBindings (0x1f, 0x1b, 0x1a, 0x1e, 0x1c, 0x10), so every value
                // is recomputed.
                dirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the id given to updateLiveDataRegistration in executeBindings. Any other
        // id reports no change.
        switch (localFieldId) {
            case 0 :
                return onProcessingChanged((MutableLiveData<Boolean>) object, fieldId);
            case 1 :
                return onStepChanged((MutableLiveData<Integer>) object, fieldId);
            case 2 :
                return onTrialChanged((MutableLiveData<Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onProcessingChanged(MutableLiveData<Boolean> processing, int fieldId) {
        // Only field id 0, the id a LiveData value change reports, sets the processing bit.
        // Returning true tells the base class a rebind is needed.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Sets bit 0x2 for the selectedIndex LiveData registered under id 1, which triggers the
     * step-dependent visibilities and texts.
     */
    private boolean onStepChanged(MutableLiveData<Integer> selectedIndex, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Handles the loading LiveData registered under local id 2. Bit 0x4 drives the trial switch
     * label and the continue text.
     */
    private boolean onTrialChanged(MutableLiveData<Boolean> loading, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    /** 5 is the bindable id of viewModel. */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Refuses any other variable id, so a caller setting variables generically learns this
        // layout does not declare it.
        if (variableId != 5) {
            return false;
        }
        setViewModel((ProSubsViewModel) variable);
        return true;
    }

    @Override
    public void setViewModel(ProSubsViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            // Bit 0x8 is in every mask that reads the model, so a new model re-reads processing,
            // selectedIndex and loading and re-registers observers on its LiveData.
            dirtyFlags |= 0x8L;
        }
        // Notifies observers of this binding that property 5 changed, then schedules
        // executeBindings.
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Takes a snapshot and clears the flags under the lock. A change that arrives while views
        // are being written sets fresh bits and starts another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        ProSubsViewModel viewModel = this.viewModel;
        boolean processing;
        LiveData<Integer> viewModelSelectedIndex;
        Integer selectedIndexValue;
        boolean isSecondStep;
        boolean isFirstStep;
        int titleLayoutVisibility;
        String titleTextValue;
        int premiumTextVisibility;
        String greetingTitleTextValue;
        int firstStepGoneVisibility;
        boolean trialEnabled;
        String trialSwitchText;
        int spacerVisibility;
        int descriptionTextVisibility;

        // 0x1f covers all five input bits. If none is set, every value takes the defaults in the
        // final else branch.
        if ((dirtyFlags & 0x1fL) != 0L) {
            // 0x1b means processing, selectedIndex, model or full invalidate. Processing is read
            // even when only the step changed, because the banner and continue visibilities
            // combine the two.
            if ((dirtyFlags & 0x1bL) != 0L) {
                LiveData<Boolean> viewModelProcessing = null;
                if (viewModel != null) {
                    // read viewModel.processing
                    viewModelProcessing = viewModel.getProcessing();
                }
                // Registers the LiveData under id 0, replacing any earlier registration for that
                // id, so later value changes reach onProcessingChanged.
                updateLiveDataRegistration(0, viewModelProcessing);
                // safeUnbox turns a null model, a null LiveData or a null value into false.
                processing = ViewDataBinding.safeUnbox(viewModelProcessing != null ? viewModelProcessing.getValue() : null);
                if ((dirtyFlags & 0x1bL) != 0L) {
                    if (processing) {
                        // Records the processing branch. Bit 0x10000 later gates the second read
                        // of selectedIndex.
                        dirtyFlags |= 0x10000L;
                    } else {
                        dirtyFlags |= 0x8000L;
                    }
                }
            } else {
                processing = false;
            }

            // 0x1a means selectedIndex, model or full invalidate.
            if ((dirtyFlags & 0x1aL) != 0L) {
                if (viewModel != null) {
                    // read viewModel.selectedIndex
                    viewModelSelectedIndex = viewModel.getSelectedIndex();
                } else {
                    viewModelSelectedIndex = null;
                }
                updateLiveDataRegistration(1, viewModelSelectedIndex);
                if (viewModelSelectedIndex != null) {
                    selectedIndexValue = viewModelSelectedIndex.getValue();
                } else {
                    selectedIndexValue = null;
                }
                // A null index unboxes to 0, so an unset selectedIndex shows the first step.
                int selectedIndex = ViewDataBinding.safeUnbox(selectedIndexValue);
                isSecondStep = selectedIndex == 1;
                isFirstStep = selectedIndex == 0;
                if ((dirtyFlags & 0x1aL) != 0L) {
                    if (isSecondStep) {
                        dirtyFlags = dirtyFlags | 0x100000L | 0x4000000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x80000L | 0x2000000L;
                    }
                }
                if ((dirtyFlags & 0x1aL) != 0L) {
                    if (isFirstStep) {
                        // These bits record the step branch. Of them, only 0x2000, set when not on
                        // the first step, is tested later, to decide whether isPremium is read.
                        dirtyFlags = dirtyFlags | 0x400L | 0x1000L | 0x4000L | 0x400000L | 0x1000000L | 0x40000000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x200L | 0x800L | 0x2000L | 0x200000L | 0x800000L | 0x20000000L;
                    }
                }
                // Example with selectedIndex 1: the title layout is INVISIBLE, the spacer and
                // description are GONE, the title reads paywall_offer_screen_premium, and the
                // greeting title is app_name. With 0, the title layout is VISIBLE and the welcome
                // strings are used. With 2, both flags are false, so the title layout, spacer,
                // premium text and the close, greeting and detail views are all VISIBLE.
                titleLayoutVisibility = isSecondStep ? View.INVISIBLE : View.VISIBLE;
                spacerVisibility = isSecondStep ? View.GONE : View.VISIBLE;
                descriptionTextVisibility = isFirstStep ? View.VISIBLE : View.GONE;
                titleTextValue = titleText.getResources()
                        .getString(isFirstStep ? R.string.paywall_welcome_title
                        : R.string.paywall_offer_screen_premium);
                premiumTextVisibility = isFirstStep ? View.INVISIBLE : View.VISIBLE;
                greetingTitleTextValue = greetingTitleText.getResources()
                        .getString(isFirstStep ? R.string.paywall_title_greeting
                        : R.string.app_name);
                // One value shared by closeImage, greetingText and detailText: GONE on the first
                // step, VISIBLE otherwise.
                firstStepGoneVisibility = isFirstStep ? View.GONE : View.VISIBLE;
            } else {
                // Placeholders used when the step is clean. The view writes that would use them
                // are skipped by the same 0x1a mask.
                titleLayoutVisibility = 0;
                isFirstStep = false;
                viewModelSelectedIndex = null;
                titleTextValue = null;
                premiumTextVisibility = 0;
                greetingTitleTextValue = null;
                firstStepGoneVisibility = 0;
                selectedIndexValue = null;
                isSecondStep = false;
                spacerVisibility = 0;
                descriptionTextVisibility = 0;
            }

            // 0x1e means loading, selectedIndex, model or full invalidate. The step is included
            // because the continue text combines loading with the step.
            if ((dirtyFlags & 0x1eL) != 0L) {
                LiveData<Boolean> viewModelLoading = null;
                if (viewModel != null) {
                    // read viewModel.loading
                    viewModelLoading = viewModel.getLoading();
                }
                // Id 2 routes later loading changes to onTrialChanged.
                updateLiveDataRegistration(2, viewModelLoading);
                // trialEnabled is the unboxed loading value, and it is false when the model, the
                // LiveData or the value is null.
                trialEnabled = ViewDataBinding.safeUnbox(viewModelLoading != null ? viewModelLoading.getValue() : null);
                if ((dirtyFlags & 0x1cL) != 0L) {
                    dirtyFlags |= trialEnabled ? 0x10000000L : 0x8000000L;
                }
                if ((dirtyFlags & 0x1eL) != 0L) {
                    if (trialEnabled) {
                        dirtyFlags |= 0x100000000L;
                    } else {
                        dirtyFlags |= 0x80000000L;
                    }
                }
                if ((dirtyFlags & 0x1cL) != 0L) {
                    // The switch label follows loading: paywall_offer_screen_free_trial when true,
                    // paywall_offer_screen_free_trial_disabled when false.
                    trialSwitchText = trialEnabled ? trialSwitch.getResources()
                            .getString(R.string.paywall_offer_screen_free_trial)
                            : trialSwitch.getResources()
                            .getString(R.string.paywall_offer_screen_free_trial_disabled);
                } else {
                    trialSwitchText = null;
                }
            } else {
                trialSwitchText = null;
                trialEnabled = false;
            }
        } else {
            trialSwitchText = null;
            spacerVisibility = 0;
            titleLayoutVisibility = 0;
            trialEnabled = false;
            isFirstStep = false;
            processing = false;
            viewModelSelectedIndex = null;
            titleTextValue = null;
            premiumTextVisibility = 0;
            greetingTitleTextValue = null;
            firstStepGoneVisibility = 0;
            descriptionTextVisibility = 0;
            selectedIndexValue = null;
            isSecondStep = false;
        }

        // the step values are also needed by the processing and trial branches
        if ((dirtyFlags & 0x100010000L) != 0L) {
            if (viewModel != null) {
                viewModelSelectedIndex = viewModel.getSelectedIndex();
            }
            boolean previousFirstStep = isFirstStep;
            // isFirstStep is set to true for now. The processing branch clears it for any index
            // other than 0; without that branch the earlier value is restored.
            isFirstStep = true;
            updateLiveDataRegistration(1, viewModelSelectedIndex);
            // Falls back to the index read earlier when the model is null, and to 0 when that
            // value is null too.
            int selectedIndex = ViewDataBinding.safeUnbox(viewModelSelectedIndex != null ? viewModelSelectedIndex.getValue() : selectedIndexValue);
            if ((dirtyFlags & 0x100000000L) != 0L) {
                isSecondStep = selectedIndex == 1;
                if ((dirtyFlags & 0x1aL) != 0L) {
                    if (isSecondStep) {
                        dirtyFlags = dirtyFlags | 0x100000L | 0x4000000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x80000L | 0x2000000L;
                    }
                }
            }
            if ((dirtyFlags & 0x10000L) != 0L) {
                if (selectedIndex != 0) {
                    isFirstStep = false;
                }
                if ((dirtyFlags & 0x1aL) != 0L) {
                    if (isFirstStep) {
                        dirtyFlags = dirtyFlags | 0x400L | 0x1000L | 0x4000L | 0x400000L | 0x1000000L | 0x40000000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x200L | 0x800L | 0x2000L | 0x200000L | 0x800000L | 0x20000000L;
                    }
                }
            } else {
                isFirstStep = previousFirstStep;
            }
        }

        int continueTextVisibility;
        int bannerLayoutVisibility;
        if ((dirtyFlags & 0x1bL) != 0L) {
            // Processing alone is not enough: the banner only shows while processing on the first
            // step.
            boolean processingOnFirstStep = processing ? isFirstStep : false;
            if ((dirtyFlags & 0x1bL) != 0L) {
                if (processingOnFirstStep) {
                    dirtyFlags = dirtyFlags | 0x40L | 0x40000L;
                } else {
                    dirtyFlags = dirtyFlags | 0x20L | 0x20000L;
                }
            }
            // Example: processing true on step 0 hides the continue text and shows the banner. Any
            // other combination shows the text and hides the banner as INVISIBLE, so it keeps its
            // space.
            continueTextVisibility = processingOnFirstStep ? View.INVISIBLE : View.VISIBLE;
            bannerLayoutVisibility = processingOnFirstStep ? View.VISIBLE : View.INVISIBLE;
        } else {
            bannerLayoutVisibility = 0;
            continueTextVisibility = 0;
        }

        String continueTextValue;
        if ((dirtyFlags & 0x1eL) != 0L) {
            // Example: loading true with selectedIndex 1 labels the button
            // paywall_start_free_trial. Loading false, or any other step, gives paywall_continue.
            boolean trialOnSecondStep = trialEnabled ? isSecondStep : false;
            if ((dirtyFlags & 0x1eL) != 0L) {
                dirtyFlags |= trialOnSecondStep ? 0x100L : 0x80L;
            }
            if (trialOnSecondStep) {
                continueTextValue = continueText.getResources().getString(R.string.paywall_start_free_trial);
            } else {
                continueTextValue = continueText.getResources().getString(R.string.paywall_continue);
            }
        } else {
            continueTextValue = null;
        }

        int premiumVisibility;
        // Bit 0x2000 is set above only when the step branch ran and the step was not the first, so
        // isPremium is read just in that case.
        if ((dirtyFlags & 0x2000L) != 0L) {
            boolean premium;
            if (viewModel != null) {
                // read viewModel.isPremium()
                premium = viewModel.isPremium();
            } else {
                premium = false;
            }
            if ((dirtyFlags & 0x2000L) != 0L) {
                dirtyFlags |= premium ? 0x400000000L : 0x200000000L;
            }
            premiumVisibility = premium ? View.VISIBLE : View.GONE;
        } else {
            premiumVisibility = 0;
        }
        // On the first step the content is GONE. On any other step it is VISIBLE for a premium
        // model and GONE otherwise. When the step is clean the value is never written.
        int contentLayoutVisibility = (dirtyFlags & 0x1aL) != 0L ? (isFirstStep ? View.GONE : premiumVisibility) : 0;

        // Each group of view writes uses the same mask as the values it reads, so views whose
        // inputs did not change are left untouched.
        if ((dirtyFlags & 0x1aL) != 0L) {
            this.contentLayout.setVisibility(contentLayoutVisibility);
            this.titleLayout.setVisibility(titleLayoutVisibility);
            this.spacer.setVisibility(spacerVisibility);
            this.closeImage.setVisibility(firstStepGoneVisibility);
            this.premiumText.setVisibility(premiumTextVisibility);
            this.greetingText.setVisibility(firstStepGoneVisibility);
            TextViewBindingAdapter.setText(this.greetingTitleText, greetingTitleTextValue);
            TextViewBindingAdapter.setText(this.titleText, titleTextValue);
            this.descriptionText.setVisibility(descriptionTextVisibility);
            this.detailText.setVisibility(firstStepGoneVisibility);
        }
        if ((dirtyFlags & 0x1bL) != 0L) {
            this.bannerLayout.setVisibility(bannerLayoutVisibility);
            this.continueText.setVisibility(continueTextVisibility);
        }
        if ((dirtyFlags & 0x1cL) != 0L) {
            TextViewBindingAdapter.setText(this.trialSwitch, trialSwitchText);
        }
        // The listener is attached only on a pass after invalidateAll, not on every model or
        // LiveData change.
        if ((dirtyFlags & 0x10L) != 0L) {
            CompoundButtonBindingAdapter.setListeners(this.trialSwitch, trialSwitchListener, null);
        }
        if ((dirtyFlags & 0x1eL) != 0L) {
            TextViewBindingAdapter.setText(this.continueText, continueTextValue);
        }
    }
    // callback impls
    @Override
    public final void onCheckedChanged(int sourceId, CompoundButton buttonView, boolean isChecked) {
        // localize variables for thread safety
        ProSubsViewModel viewModel = this.viewModel;
        // Reads the field once, so the null check and the call use the same model.
        boolean viewModelNotNull = (viewModel) != (null);
        if (viewModelNotNull) {
            // Writing loading feeds back through the id 2 registration into onTrialChanged, which
            // updates the switch label and the continue text on the next pass. With a null model
            // the toggle changes nothing in the model.
            viewModel.setLoading(isChecked);
        }
    }
}
