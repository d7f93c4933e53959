/*
 * Wraps an IabHelper for in-app purchases: initPurchaseHelper sets it up behind a progress dialog
 * and, on success, queries owned items, while launchPurchaseFlow, consumeAsync and queryInventory
 * hand their work to it. The product id chosen for the next purchase lives in mSelectedSku, which
 * saveInstanceState and restoreState carry across activity recreation, keyed by this class's name.
 * Purchase results must be forwarded through onActivityResult, and dispose releases the helper.
 * Apart from onActivityResult, dispose and flagEndAsync, the methods use mHelper with no null
 * check, so initPurchaseHelper must run first.
 */
package ru.velronex.shobla.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import ru.velronex.shobla.R;
import ru.velronex.shobla.ShoblaApplication;
import ru.velronex.shobla.utils.billing.IabException;
import ru.velronex.shobla.utils.billing.IabHelper;
import ru.velronex.shobla.utils.billing.IabResult;
import ru.velronex.shobla.utils.billing.Inventory;
import ru.velronex.shobla.utils.billing.Purchase;

public class PaymentsHelper {

    /* CONSTANTS */
    public static final int REQUEST_CODE = 101;
    /**
     * Google Play's static test product id; the two ids below name the app's own products.
     */
    public static final String SKU_TEST = "android.test.purchased";
    public static final String SKU_ADD_POST = "add_post";
    public static final String SKU_UPVOTE_PROFILE = "upvote_profile";

    /* VARIABLES */
    private IabHelper mHelper;
    /**
     * Product id used by the next launchPurchaseFlow; it survives recreation through
     * saveInstanceState and restoreState.
     */
    private String mSelectedSku;

    public final void restoreState(Bundle savedInstanceState) {

        // Leaves the current value untouched when the bundle is null or holds no saved entry.
        if (savedInstanceState != null && savedInstanceState.containsKey(PaymentsHelper.class.getName())) {
            mSelectedSku = savedInstanceState.getString(PaymentsHelper.class.getName());
        }

    }

    public void initPurchaseHelper(final Activity activity) {

        // closed once setup is finished
        final Dialog d = Utils.showProgressDialog(activity);

        mHelper = new IabHelper(ShoblaApplication.getInstance(), "BASE64_PUBLIC_KEY_PLACEHOLDER");
        // Debug logging is turned on only in debug builds, under the same "LOG" tag that Logger
        // uses.
        if (ShoblaApplication.DEBUG) mHelper.enableDebugLogging(ShoblaApplication.DEBUG, "LOG");

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                // The dialog closes first, on both success and failure.
                Utils.closeDialog(activity, d);
                if (result == null || !result.isSuccess()) {

                    Utils.showError(activity,
                            activity.getResources().getString(R.string.error),
                            result.getMessage(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );

                } else {
                    Logger.d("helper setup success");

                    try {
                        // On success, owned items are fetched; an owned add_post purchase is only
                        // logged, with its JSON and signature.
                        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                if (inv != null) {
                                    Purchase p = inv.getPurchase(SKU_ADD_POST);
                                    if (p != null) {
                                        Logger.d(p.getOriginalJson());
                                        Logger.d(p.getSignature());
                                    }
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public final void setSelectedSku(String id) {
        mSelectedSku = id;
    }

    public final String getSelectedSku() {
        return mSelectedSku;
    }

    public final Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Any IabException from the helper is passed to the caller unchanged.
        return mHelper.queryInventory(querySkuDetails, moreSkus);
    }

    public final void consumeAsync(Purchase p) {
        mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                // Runs on every consume outcome, success or failure, so the helper's async
                // operation is marked ended either way.
                mHelper.flagEndAsync();
            }
        });
    }

    public final void launchPurchaseFlow(Activity act, IabHelper.OnIabPurchaseFinishedListener listener, String purchId) {
        // Buys mSelectedSku, not a parameter, so setSelectedSku must be called first; the result
        // comes back under request code 101 through onActivityResult.
        mHelper.launchPurchaseFlow(act, mSelectedSku, REQUEST_CODE, listener, purchId);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Returns false before setup or after dispose, so the activity handles the result itself;
        // true means the billing helper took it.
        if (mHelper == null) {
            return false;
        }

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            return false;
        } else {
            Logger.d("onActivityResult handled by IABUtil.");
            return true;
        }
    }

    public final void saveInstanceState(Bundle outState) {
        // Stored under the class name, which is the key restoreState reads; a null sku is stored
        // as null.
        outState.putString(PaymentsHelper.class.getName(), mSelectedSku);
    }

    public final void dispose() {
        if (mHelper != null) {
            try {
                mHelper.dispose();
                // Cleared only when helper disposal succeeds; if it throws, mHelper stays set.
                mHelper = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public final void flagEndAsync() {
        if (mHelper != null) mHelper.flagEndAsync();
    }
}
