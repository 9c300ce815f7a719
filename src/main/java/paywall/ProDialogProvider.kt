package paywall

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.purchase.BillingManager
import com.spacemushrooms.stickery.R

/**
 * Makes the dialog a free user gets when saving a sticker that uses pro items: it says they need
 * Pro and offers the paywall.
 */
object ProDialogProvider {
    fun getDialog(): DialogFragment = ProRequiredDialog()

    class ProRequiredDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.pro_version)
                .setMessage(R.string.store_pro_required)
                .setPositiveButton(R.string.go_pro_button) { _, _ ->
                    BillingManager.instance.showPaywall(requireActivity(), parentFragmentManager)
                }
                .setNegativeButton(R.string.close, null)
                .create()
    }
}
