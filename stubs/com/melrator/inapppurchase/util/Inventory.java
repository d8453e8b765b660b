/*
 * Stand-in for the Google Play in-app billing inventory: the stand-in store sells nothing, so no
 * product is ever owned.
 */
package com.melrator.inapppurchase.util;

public class Inventory {
    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
