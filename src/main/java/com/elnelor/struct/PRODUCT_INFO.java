/*
 * Holds one product's identity, category, link, stock count and sale flag; the price is text, not
 * a number.
 */
package com.elnelor.struct;

public class PRODUCT_INFO {
    public String productId;
	public String productCode;
	public String productName;
	public String price;
	public String category;
	public String url;
	public int stock;
    public boolean onSale;
}
