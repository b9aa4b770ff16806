// Stand-in for Play Core's ReviewManager: asking for and launching the in-app review flow both
// succeed at once; each call is logged under tag Review.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    private static final String TAG = "Review";

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Log.i(TAG, "requestReviewFlow");
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i(TAG, "launchReviewFlow " + activity.getClass().getName());
        // No dialog is shown; the real call opens Play's review card.
        return Tasks.forResult(null);
    }
}
