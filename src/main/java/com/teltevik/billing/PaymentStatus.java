package com.teltevik.billing;

/**
 * Used as information of the status of a credit purchase sent from the application to the SDK.
 *
 */
public enum PaymentStatus
{
	/**
	 * The user successfully paid
	 */
	OK,
	/**
	 * Something bad happened and the transaction did not complete
	 */
	Error,
	/**
	 * The user did not complete the transaction for some reason and it was canceled before completing.
	 */
	Rejected
}
