/*
 * Plain value holder whose three final fields are set once in the constructor and read directly;
 * isSubscribe marks productId as a subscription rather than a purchase.
 */
package lib.dorbetia.google.pay;

/**
 * One purchase or subscription request that GooglePayHelper hands to GooglePayManager.
 * orderId is the caller's request id, not the store's order number.
 */
public class GooglePayOrder {
    public final boolean isSubscribe;
    public final String productId;
    public final String orderId;

    public GooglePayOrder(boolean isSubscribe, String productId, String orderId) {
        this.isSubscribe = isSubscribe;
        this.productId = productId;
        this.orderId = orderId;
    }
}
