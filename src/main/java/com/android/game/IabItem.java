package com.android.game;

/**
 * A catalogue entry as IabManager keeps it: title, price text, price and currency code.
 */
public class IabItem {
	public String title;
	public String price;
	public double priceDouble;
	public String currency;
}
