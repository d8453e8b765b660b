/*
 * Holds one in-app purchase: order id, SKU, purchase time as text, product type, email, license
 * key and expiry, a storage id and a committed flag. It is built either empty and filled through
 * setters, or from a store Purchase, which copies only the SKU, order id and time.
 */
package com.melrator.viira_android.model;

import com.melrator.inapppurchase.util.Purchase;

import java.text.SimpleDateFormat;

public class InAppPurchase {
	public static final String SKU_VIIRA_APP_ONLY = "viira_full_android";
	public static final String SKU_VIIRA_PRO = "viira_pro_android";
	
	public static final int PRODUCT_TYPE_VIIRA_APP = 1;
	public static final int PRODUCT_TYPE_VIIRA_PRO = 2;
	
	/**
	 * Formats to minute precision in the default time zone. One formatter is shared by every
	 * instance.
	 */
	private static final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	
	private long _id;
	private int viira_product_type;
	private String orderId;
	private String productSKU;
	private String purchaseDateStr;
	private String expires;
	private String email;
	private String licenseKey;
	private boolean committed;
	
	public InAppPurchase() {}
	
	/**
	 * The purchase time, in epoch milliseconds, becomes text with a four-digit year, month and day
	 * split by slashes, then hours and minutes. Id, product type, email, license fields and
	 * committed keep their defaults.
	 */
	public InAppPurchase(Purchase purchase) {
		productSKU = purchase.getSku();
		orderId = purchase.getOrderId();
		java.util.Date purchaseDate = new java.util.Date(purchase.getPurchaseTime());
		purchaseDateStr = _dateFormat.format(purchaseDate);
	}
	
	public long getId() {
		return _id;
	}
	
	public void setId(long id) {
		this._id = id;
	}
	
	public String getOrderId() {
		return orderId;
	}
	
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
	public int getViiraProductType() {
		return viira_product_type;
	}
	
	public void setViiraProductType(int product_type) {
		this.viira_product_type = product_type;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getProductSKU() {
		return productSKU;
	}

	public void setProductSKU(String productSKU) {
		this.productSKU = productSKU;
	}

	public String getPurchaseDate() {
		return purchaseDateStr;
	}

	public void setPurchaseDate(String purchaseDate) {
		this.purchaseDateStr = purchaseDate;
	}
	
	public boolean getCommitted() {
		return committed;
	}

	public void setCommitted(boolean committed) {
		this.committed = committed;
	}
	
	public String getLicenseKey() {
		return licenseKey;
	}
	
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}
	
	public String getLicenseExpiry() {
		return expires;
	}
	
	public void setLicenseExpiry(String expires) {
		this.expires = expires;
	}
}
