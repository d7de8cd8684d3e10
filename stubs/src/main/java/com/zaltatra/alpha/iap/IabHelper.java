// Plain stand-in for the outside billing service (Google Play in-app billing). It answers unpaid:
// setup succeeds, the inventory holds no purchase and every purchase flow fails, always.
package com.zaltatra.alpha.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.List;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	// Answers arrive later on the main thread, as from the real service, and none after dispose.
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed;

	private void post(final Runnable answer) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed) {
					answer.run();
				}
			}
		});
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(true, "Setup successful (stand-in)"));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(true, "Inventory (stand-in)"), inventory);
			}
		});
	}

	// Unpaid, the purchase screen of the service only says that the purchase failed; the app hears
	// the failure through its listener.
	public void launchPurchaseFlow(final Activity activity, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				Toast.makeText(activity, "Purchase failed: billing unavailable (stand-in)", Toast.LENGTH_LONG).show();
				listener.onIabPurchaseFinished(new IabResult(false, "Billing unavailable (stand-in)"), null);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}
}
