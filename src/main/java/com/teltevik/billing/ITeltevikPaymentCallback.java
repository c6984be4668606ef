package com.teltevik.billing;

/**
 * A template for payment mechanism
 *
 */
public interface ITeltevikPaymentCallback {
	/**
	 * This is the name of a payment method that will appear as an option to pay by in the buy credits dialog.
	 * @return the payment method name
	 */
	public String GetPaymentMethodName();
	
	/**
	 * This is called when the user selects the pay option
	 * @param sku the product sku that the user wants to buy
	 * @return a PaymentStatus to indicate what succeeded, what was rejected and what failed
	 */
	public PaymentStatus pay(String sku);
	
	/**
	 * Price for the sku
	 * @param sku the product sku
	 * @return the price of the item
	 */
	public TeltevikCreditsStoreActivity.Price getPriceForSKU(String sku);
}
