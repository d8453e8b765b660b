/*
 * Stand-in for a Google Play in-app purchase record: the product bought, the order and its time.
 */
package com.melrator.inapppurchase.util;

public class Purchase {
    private String m_sku;
    private String m_orderId;
    private long m_purchaseTime;

    public Purchase(String sku, String orderId, long purchaseTime) {
        m_sku = sku;
        m_orderId = orderId;
        m_purchaseTime = purchaseTime;
    }

    public String getSku() {
        return m_sku;
    }

    public String getOrderId() {
        return m_orderId;
    }

    public long getPurchaseTime() {
        return m_purchaseTime;
    }
}
