// Stand-in for the in-app billing helper IabHelper (Play Store billing absent here): setup succeeds, nothing is owned, every purchase ends unpaid.
package ru.velronex.shobla.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Results go to the listeners on the main Looper. No billing activity is started, so
 * handleActivityResult never has a result of its own.
 */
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

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// Play billing response codes
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int ERROR = 6;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	private static boolean sPaidForTests;
	/** Owned purchases by SKU; only a test-paid purchase ever lands here, until consumed. */
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone;

	/**
	 * FOR TESTS ONLY: true makes launchPurchaseFlow succeed (a Purchase carrying the SKU, the
	 * developer payload passed and a purchase token), false (the default) restores unpaid.
	 * Either call forgets every purchase still owned. Nothing in the app may call this.
	 */
	public static synchronized void setPaidForTests(boolean paid) {
		sPaidForTests = paid;
		sOwned.clear();
	}

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void enableDebugLogging(boolean enable, String tag) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mSetupDone = true;
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(OK, "Setup successful."));
			}
		});
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		if (!mSetupDone) {
			throw new IabException("Billing helper is not set up");
		}
		synchronized (IabHelper.class) {
			return new Inventory(sOwned);
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onQueryInventoryFinished(new IabResult(OK, "Inventory refresh successful."),
							queryInventory(false, null));
				} catch (IabException e) {
					listener.onQueryInventoryFinished(new IabResult(ERROR, e.getMessage()), null);
				}
			}
		});
	}

	/** Unpaid: the listener gets USER_CANCELED (1) and no purchase. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		final IabResult result;
		final Purchase purchase;
		synchronized (IabHelper.class) {
			if (!mSetupDone || !sPaidForTests) {
				result = new IabResult(USER_CANCELED, "Purchase not completed: no payment was made");
				purchase = null;
			} else if (sOwned.containsKey(sku)) {
				result = new IabResult(ITEM_ALREADY_OWNED, "Item already owned");
				purchase = null;
			} else {
				purchase = new Purchase(mContext.getPackageName(), sku, extraData);
				sOwned.put(sku, purchase);
				result = new IabResult(OK, "Success");
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	/** false: no billing activity was started, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final boolean owned;
		synchronized (IabHelper.class) {
			owned = purchase != null && sOwned.get(purchase.getSku()) == purchase;
			if (owned) {
				sOwned.remove(purchase.getSku());
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, owned ? new IabResult(OK, "Successful consume")
						: new IabResult(ITEM_NOT_OWNED, "Item not owned"));
			}
		});
	}

	/** No in-progress flag is kept here; accepted. */
	public void flagEndAsync() {
	}

	public void dispose() {
		mSetupDone = false;
	}

	private void post(Runnable r) {
		mMainHandler.post(r);
	}
}
