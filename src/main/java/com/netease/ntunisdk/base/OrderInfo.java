package com.netease.ntunisdk.base;

/**
 * An order the game asks the channel to pay, and the status the channel reports back.
 */
public class OrderInfo {
    private final String orderId;
    private final String productId;
    private int orderStatus;

    public OrderInfo(String orderId, String productId) {
        this.orderId = orderId;
        this.productId = productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }
}
