package com.fenranix.auth.model.callback;

/**
 * What a successful SDK call reports: its type ("Register", "GuestBinding", "purchase", ...), and
 * the session and account or the product it concerns.
 */
public class Info {
    private final String callbackType;
    private String session;
    private String account;
    private ProductInfo productInfo;

    public Info(String callbackType) {
        this.callbackType = callbackType;
    }

    public Info(String callbackType, String session, String account) {
        this(callbackType);
        this.session = session;
        this.account = account;
    }

    public String getCallbackType() {
        return callbackType;
    }

    public String getSession() {
        return session;
    }

    public String getAccount() {
        return account;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
    }
}
