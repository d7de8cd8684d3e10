// Plain stand-in for the outside billing service (Google Play in-app billing): a purchase.
package com.zaltatra.alpha.iap;

public class Purchase {

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
