/*
 * Shows whether the app has been bought and runs a purchase through billingClient. onCreate fills
 * the fixed labels and then the purchased state. startPurchase clears the last answer and launches
 * the store flow. Its listener writes the store's message and rereads the state. onResume and
 * onPause keep the shared visibility flag in MyApplication current.
 */
package com.tortario.signalcheck;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import billing.BillingClient;

/**
 * Purchase screen, opened from the main menu. It shows whether the app has been bought and
 * starts the store's purchase flow, showing the store's answer.
 */
public class BillingActivity extends AppCompatActivity {
    private final BillingClient billingClient = new BillingClient();
    private TextView stateView;
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_layout);
        setTitle("Purchase");
        ((TextView) findViewById(R.id.billingTitle)).setText(getString(R.string.app_name));
        ((Button) findViewById(R.id.billingPurchase)).setText("Purchase");
        stateView = (TextView) findViewById(R.id.billingState);
        resultView = (TextView) findViewById(R.id.billingResult);
        // stateView must be assigned before this call, since showState writes to it.
        showState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        // Clears the shared flag, so MyApplication.isAppActive then depends on servicesAllowed
        // alone.
        MyApplication.activityPaused();
        super.onPause();
    }

    private void showState() {
        stateView.setText(billingClient.isPurchased() ? "Purchased" : "Not purchased");
    }

    public void startPurchase(View view) {
        resultView.setText("");
        billingClient.launchPurchaseFlow(this, new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseFinished(int responseCode, String message) {
                // The state is reread after every answer whatever responseCode holds, so the label
                // follows both a success and a failure.
                resultView.setText(message);
                showState();
            }
        });
    }
}
