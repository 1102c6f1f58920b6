/*
 * Stand-in for the Amazon in-app purchasing SDK's answer to a purchase history request: the
 * receipts are the SKUs bought (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<String> mReceipts;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<String> receipts) {
		mStatus = status;
		mReceipts = receipts;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return mStatus;
	}

	public Set<String> getReceipts() {
		return mReceipts;
	}
}
