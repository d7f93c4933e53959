// Stand-in for the in-app billing helper's Inventory (Play Store billing absent here): the purchases owned, by SKU.
package ru.velronex.shobla.utils.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> mPurchases;

	Inventory(Map<String, Purchase> purchases) {
		mPurchases = new HashMap<String, Purchase>(purchases);
	}

	/** null when the SKU is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
