// Plain stand-in for the outside billing service (Google Play in-app billing): the owned products.
package com.zaltatra.alpha.iap;

public class Inventory {

	public boolean hasPurchase(String sku) {
		return false;
	}
}
