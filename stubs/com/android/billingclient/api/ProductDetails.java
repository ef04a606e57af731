// Stand-in for Play Billing's ProductDetails: id, type and title of a product.
package com.android.billingclient.api;

/**
 * Holds only three strings; Play Billing's is read from store JSON with prices.
 */
public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final String title;

    ProductDetails(String productId, String productType, String title) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", productType=" + productType + ", title=" + title + "}";
    }
}
