/*
 * Stand-in for the store's purchase record.
 */
package com.nordadex.android.utils.billing;

public class Purchase {
	private String sku;
	private String developerPayload;

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
