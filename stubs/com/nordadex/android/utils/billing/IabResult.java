/*
 * Stand-in for the store's billing result: a response code, where 0 is success, and a message.
 */
package com.nordadex.android.utils.billing;

public class IabResult {
	static final int OK = 0;
	static final int USER_CANCELED = 1;

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
