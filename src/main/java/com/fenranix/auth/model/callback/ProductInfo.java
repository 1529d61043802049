/*
 * Plain holder for one product's description: id, title, content and price, all kept as strings
 * without checks, so price is whatever text the setter received. An Info can carry one through
 * setProductInfo.
 */
package com.fenranix.auth.model.callback;

public class ProductInfo {
    private String productId;
    private String productTitle;
    private String productContent;
    private String price;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
    }

    public String getProductContent() {
        return productContent;
    }

    public void setProductContent(String productContent) {
        this.productContent = productContent;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
