/*
 * Stand-in for the store's inventory: the purchases owned, by sku. The billing stand-in sells
 * nothing, so it stays empty.
 */
package com.nordadex.android.utils.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
