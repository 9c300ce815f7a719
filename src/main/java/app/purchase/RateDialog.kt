/*
 * Shows the Play in-app review flow until one flow has completed, keeping a flag in a private
 * preferences file. showRateDialog checks the flag and requests a ReviewInfo asynchronously. Its
 * completion listener hands the task to launchReviewFlow, which starts the flow. When the flow
 * completes, markRateDialogShown writes the flag, which stops later calls.
 */
package app.purchase

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task

object RateDialog {

    private fun launchReviewFlow(
        manager: ReviewManager,
        activity: Activity,
        prefs: SharedPreferences,
        request: Task<ReviewInfo>
    ) {
        // A failed request writes no flag, so the next call asks again.
        if (request.isSuccessful) {
            Log.d("rateDialog", "Showing rate dialog")
            // We can get the ReviewInfo object
            val reviewInfo = request.result

            val flow = manager.launchReviewFlow(activity, reviewInfo)
            // This listener runs on any completion, and markRateDialogShown ignores the task's
            // outcome, so the flag is set even if no review was given.
            flow.addOnCompleteListener { task ->
                markRateDialogShown(prefs, task)
            }
        } else {
            // There was some problem, log it.
            Log.d("rateDialog", "Error dialog")
        }
    }

    private fun markRateDialogShown(prefs: SharedPreferences, task: Task<Void>) {
        Log.d("rateDialog", "Done")
        prefs.edit()?.apply {
            putBoolean("rateDialogShowedSuccess", true)
            // Commit writes synchronously, so the flag is stored before the listener returns.
            commit()
        }
    }

    fun showRateDialog(activity: Activity) {
        val prefs = activity.getSharedPreferences("rate_dialog_prefs", Context.MODE_PRIVATE)
        // Check if we have shown the rate dialog in the past.
        if (prefs.contains("rateDialogShowedSuccess")) {
            Log.d("rateDialog", "Not showing rate dialog")
            return
        }

        // Use ReviewManagerFactory to get a review info
        val reviewManager = ReviewManagerFactory.create(activity)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task -> launchReviewFlow(reviewManager, activity, prefs, task) }
    }
}
