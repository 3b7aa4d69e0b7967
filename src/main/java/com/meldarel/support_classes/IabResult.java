/*
 * Pairs a code with a message. Success means exactly BILLING_RESPONSE_OK, so every other code,
 * from the store or the helper, is a failure.
 */
package com.meldarel.support_classes;

/**
 * Outcome of a billing step: the store's response code (0 is OK) or one of IabHelper's own
 * negative codes, with a message.
 */
public class IabResult {
	private static final String TAG = "IabResult";

	private int response;
	private String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// The form IabHelper's debug logs print.
		return message + " (response " + response + ")";
	}
}
