// Plain stand-in for the outside billing service (Google Play in-app billing): the owned products.
package com.zaltatra.alpha.iap;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

	private final Set<String> purchasedSkus = new HashSet<String>();

	void addPurchase(String sku) {
		purchasedSkus.add(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchasedSkus.contains(sku);
	}
}
