// Stand-in for Play Core's in-app review (com.google.android.play.core.review), which is not served
// here: the review flow completes without showing anything, and the manager counts the flows run.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.play.core.tasks.Task

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Task(ReviewInfo())

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> {
        launchedFlows++
        return Task(null)
    }

    companion object {
        /** How many review flows have run in this process. */
        @JvmStatic var launchedFlows = 0
            private set
    }
}

object ReviewManagerFactory {
    @JvmStatic fun create(context: Context) = ReviewManager()
}
