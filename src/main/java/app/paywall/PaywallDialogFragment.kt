/*
 * Shows a full-screen subscription paywall whose price text, trial text and purchase target follow
 * the shared ProSubsViewModel, scoped to the activity so other screens see the same selection.
 * Views are wired in onViewCreated, where observers on selectedOffer, loading and processing
 * redraw labels or swap the active offer. Tapping purchase either selects a default offer or loads
 * products, or hands the selected offer to continueFunction. ProOptionModal is shown through the
 * FragmentManager passed to the constructor, and dismissal is logged to analytics.
 */
package app.paywall

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import app.binding.ProDetailsModalBinding
import app.purchase.AnalyticsLogger
import app.purchase.BillingManager
import com.android.billingclient.api.ProductDetails
import com.spacemushrooms.stickery.R
import removebackground.ProSubsViewModel

class PaywallDialogFragment(
    private val continueFunction: (ProductDetails.SubscriptionOfferDetails) -> Unit,
    private val manager: FragmentManager
) : DialogFragment() {
    /**
     * Activity-owned, so the selection survives this dialog and is shared with the options modal.
     */
    private val viewModel: ProSubsViewModel by viewModels(
        ownerProducer = { requireActivity() },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )

    /**
     * Called from the selectedOffer observer, so it runs again whenever the chosen offer changes.
     */
    private fun updatePriceLabels(product: ProductDetails.SubscriptionOfferDetails) {
        // Debug logging of formatted prices for both filterProducts variants; it does not affect
        // the labels.
        Log.d("Subs", BillingManager.instance.filterProducts().map { it.pricingPhases.pricingPhaseList.map { it.formattedPrice } }.toString())
        Log.d("Subs", BillingManager.instance.filterProducts(false).map { it.pricingPhases.pricingPhaseList.map { it.formattedPrice } }.toString())
        // For yearly plans the last phase is taken as the paid price after the trial phase;
        // otherwise the first phase is shown.
        val pricePhase = if (viewModel.isYearly()) {
            product.pricingPhases.pricingPhaseList.last()
        } else {
            product.pricingPhases.pricingPhaseList.first()
        }
        val trialStateText = if (viewModel.isYearly()) {
            val intervalStr = product.pricingPhases.pricingPhaseList.first().billingPeriod
            // First digit of the billing period, multiplied by 7 to show it as days
            val numericInterval = "[0-9]".toRegex().find(intervalStr)?.value?.toInt()?:0
            // For example, a first phase of "P1W" yields 1, shown as 7 days; a period with no
            // digit yields 0.
            getString(R.string.paywall_free_trial_days, (numericInterval*7).toString())+ " "
        } else {""}
        // Commas become dots, so "4,99 €" with "P1W" gives "4.99 €" plus the weekly label; an
        // unlisted period leaves only a trailing space.
        val trialPriceText = pricePhase.formattedPrice.replace(",", ".") + " " + when (pricePhase.billingPeriod) {
            "P1W" -> getString(R.string.paywall_paying_week)
            "P1M" -> getString(R.string.paywall_paying_month)
            "P1Y" -> getString(R.string.paywall_paying_year)
            else -> ""
        }
        requireView().findViewById<TextView>(R.id.full_product_description).text = trialStateText + trialPriceText
        requireView().findViewById<TextView>(R.id.paywall_trial_end_hint).text = getString(R.string.paywall_free_trial_end_hint, pricePhase.formattedPrice)
        // The trial-end hint keeps its space but is hidden for index 0 or any non-yearly plan.
        requireView().findViewById<TextView>(R.id.paywall_trial_end_hint).visibility = if (viewModel.selectedIndex.value == 0 || !viewModel.isYearly()) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
    }

    private fun openTermsLink(view: View) {
        openUrl("https://www.studio.example/terms/app-terms-android.html")
    }

    private fun openPrivacyLink(view: View) {
        openUrl("https://www.studio.example/privacy/app-privacy-policy-android.html")
    }

    private fun dismissSelf(view: View) {
        this.dismiss()
    }

    private fun showProOptions(view: View) {
        ProOptionModal.getInstance().show(manager, "ChooseProOptionModal")
    }

    private fun onPurchaseClicked(view: View) {
        // Index 0 takes a default-offer path; if no offer is selected on other indexes, the tap
        // does nothing.
        if (viewModel.selectedIndexValue == 0) {
            AnalyticsLogger.instance.logSplashContinue()
            if (BillingManager.instance.hasProducts()) {
                viewModel.selectDefaultOffer()
            } else {
                // When products are not loaded yet, the processing observer later selects the
                // default offer or shows an error.
                viewModel.tryToLoadProducts(requireContext())
            }
        } else {
            viewModel.selectedOffer.value?.let {
                AnalyticsLogger.instance.logPurchaseInitialized()
                continueFunction(it)
            }
        }
    }

    private fun openUrl(url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        this.startActivity(browserIntent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.paywall_terms_of_service).setOnClickListener { v -> openTermsLink(v) }
        view.findViewById<TextView>(R.id.paywall_privacy_policy).setOnClickListener { v -> openPrivacyLink(v) }
        view.findViewById<ImageView>(R.id.full_product_close).setOnClickListener { v -> dismissSelf(v) }
        view.findViewById<TextView>(R.id.choose_pro_options).setOnClickListener { v -> showProOptions(v) }
        view.findViewById<CardView>(R.id.full_product_purchase).setOnClickListener { v -> onPurchaseClicked(v) }
        viewModel.selectedOffer.observe(viewLifecycleOwner, { details ->
            details?.let {
                updatePriceLabels(it)
            }
        })
        viewModel.loading.observe(viewLifecycleOwner, {
            // Replaces the active offer with the product from filterProducts(loading value) that
            // has the same base plan; first throws if none matches.
            viewModel.selectedOffer.value?.let { offerDetails ->
                viewModel.setActiveOffer(BillingManager.instance.filterProducts(it).first { it.basePlanId == offerDetails.basePlanId })
            }
        })
        viewModel.processing.observe(viewLifecycleOwner, {
            // Only a non-null false reacts, meaning processing finished; null and true are
            // ignored.
            if (it != null && !it) {
                if (BillingManager.instance.hasProducts()) {
                    viewModel.selectDefaultOffer()
                } else {
                    Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Logged before super so every dismissal path, including the close button, is recorded.
        AnalyticsLogger.instance.logPaywallDismissed()
        super.onDismiss(dialog)
    }

    lateinit var binding: ProDetailsModalBinding
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Runs on every view creation, before the binding exists, using the weekly product from
        // BillingManager.
        viewModel.onPurchaseCompleted(BillingManager.instance.getWeeklyProduct())
        binding = ProDetailsModalBinding.inflate(inflater, container, false)
        // The layout binds to the same activity-scoped view model, and lifecycleOwner lets its
        // LiveData update the views.
        binding.viewModel = viewModel
        binding.lifecycleOwner = viewLifecycleOwner
        return binding.root
    }

    /**
     * Applies the full-screen dialog style instead of the default dialog theme.
     */
    override fun getTheme(): Int = R.style.FullScreenDialog
}
