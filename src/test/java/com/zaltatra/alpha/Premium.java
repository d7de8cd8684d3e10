package com.zaltatra.alpha;

import com.zaltatra.alpha.iap.Inventory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Premium for tests alone: the billing stand-in always answers unpaid; while paid is set, this
 * shadow of its Inventory owns every product. A test class takes it with
 * {@code @Config(shadows = Premium.class)} (Robolectric then instruments Inventory).
 */
@Implements(Inventory.class)
public class Premium {

	public static boolean paid;

	@Implementation
	protected boolean hasPurchase(String sku) {
		return paid;
	}
}
