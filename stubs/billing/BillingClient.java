/*
 * Plain stand-in for the app store's billing client (not on Maven Central). There is no store
 * here: nothing is ever purchased, and every purchase flow ends with BILLING_UNAVAILABLE. The
 * answer is delivered on the main thread, as a store's would be.
 */
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    public interface PurchaseListener {
        void onPurchaseFinished(int responseCode, String message);
    }

    // True when the app has been bought: never, without a store
    public boolean isPurchased() {
        return false;
    }

    public void launchPurchaseFlow(Activity activity, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(BILLING_UNAVAILABLE, "Billing is unavailable: no app store is connected.");
            }
        });
    }
}
