/*
 * Stand-in for the Amazon in-app purchasing SDK's position in the purchase history (see
 * PurchasingManager).
 */
package com.amazon.inapp.purchasing;

public final class Offset {
	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}
