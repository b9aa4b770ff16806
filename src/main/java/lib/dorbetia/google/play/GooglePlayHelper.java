/*
 * Checks whether Google Play services are available and runs the in-app review flow, reporting
 * each outcome to a script-side callback identified by an integer ID. The review flow is two
 * chained asynchronous tasks: first the review info is requested, then the flow is launched with
 * it. Each failure path reports false with a message, and only success of the launched flow
 * reports true.
 */
package lib.dorbetia.google.play;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.brisarex.lib.CommonUtils;

public class GooglePlayHelper {
    /**
     * Get Google Availability Code
     */
    public static int getGoogleAvailabilityCode(Activity activity, boolean show) {
        try {
            final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
            // The resolution dialog is shown only when asked for, when services are not available,
            // and when the error is one the user can resolve; otherwise only the code is returned.
            if (show && resultCode != ConnectionResult.SUCCESS && googleApiAvailability.isUserResolvableError(resultCode)) {
                // The dialog is posted to the UI thread, so this method can be called from any
                // thread while the dialog is still built and shown on the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        googleApiAvailability.getErrorDialog(activity, resultCode, 1024).show();
                    }
                });
            }
            return resultCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -1 means the check itself threw, which callers can tell apart from the codes that
        // ConnectionResult defines.
        return -1;
    }

    /**
     * Support is judged only by Play services being available; no dialog is shown because show is
     * false.
     */
    public static boolean isShowReviewSupported(Activity activity) {
        return getGoogleAvailabilityCode(activity, false) == ConnectionResult.SUCCESS;
    }

    public static void tryShowReviewWindow(final Activity activity, final int nCallbackID) {
        try {
            ReviewManager manager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnFailureListener(e -> CommonUtils.callLocalScriptFunction(nCallbackID, false, CommonUtils.getMessageFromThrowable(e)));
            // Launching needs the ReviewInfo from the first task, so launchReviewFlow can only
            // start inside this success listener.
            request.addOnSuccessListener(reviewInfo -> {
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnFailureListener(e -> CommonUtils.callLocalScriptFunction(nCallbackID, false, CommonUtils.getMessageFromThrowable(e)));
                flow.addOnSuccessListener(aVoid -> CommonUtils.callLocalScriptFunction(nCallbackID, true));
            });
        } catch (Exception e) {
            // Covers exceptions thrown while the tasks are being created; failures that arrive
            // later go through the failure listeners instead.
            CommonUtils.callLocalScriptFunction(nCallbackID, false, CommonUtils.getMessageFromThrowable(e));
        }
    }

}
