package app.paywall

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import removebackground.ProSubsViewModel

/**
 * The plans to choose from, opened from the paywall. It shares the paywall's activity-scoped view
 * model, so the plan tapped here becomes the paywall's selected offer; the current one is bold.
 */
class ProOptionModal : DialogFragment() {
    private val viewModel: ProSubsViewModel by viewModels(
        ownerProducer = { requireActivity() },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val plans = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val yearly = viewModel.findYearly()
        for (offer in listOfNotNull(viewModel.findWeekly(), viewModel.findMonthly(), yearly)) {
            plans.addView(TextView(context).apply {
                // The savings compare 52 weeks with the yearly price, so only the yearly plan shows them.
                text = viewModel.formatPriceWithPeriod(context, offer) +
                        if (offer === yearly) "  " + viewModel.formatSavingsPercentage(context, offer) else ""
                setTypeface(null, if (viewModel.isSameOffer(offer)) Typeface.BOLD else Typeface.NORMAL)
                setPadding(48, 36, 48, 36)
                setOnClickListener {
                    viewModel.setActiveOffer(offer)
                    dismiss()
                }
            })
        }
        return plans
    }

    companion object {
        @JvmStatic
        fun getInstance() = ProOptionModal()
    }
}
