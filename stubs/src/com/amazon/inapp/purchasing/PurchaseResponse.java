/*
 * Stand-in for the Amazon in-app purchasing SDK's answer to a purchase request (see
 * PurchasingManager).
 */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final PurchaseRequestStatus mStatus;

	PurchaseResponse(PurchaseRequestStatus status) {
		mStatus = status;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}
}
