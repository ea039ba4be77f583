/*
 * Mutable snapshot of one transaction, filled field by field through setters, and Serializable so
 * it can travel between screens. Most text fields start as "". statusInfo and the three nested
 * objects start as null. The amount and the unit price stay as the server's text and are never
 * parsed here. The nested ShippingAddress and CourierInfo objects are also Serializable, so the
 * whole tree serializes together.
 */
package models;

import java.io.Serializable;

/**
 * One of the user's transactions as the server's transaction_details gives it. The amount to pay
 * is the server's original_amount text, the unit price its price_str, and the product type is the
 * product (category) key, e.g. "token_pln".
 */
public class TransactionInfo implements Serializable {
    private int id;
    private String image = "";
    /**
     * Despite its name, this field holds the product's category key, and getProductType reads it.
     */
    private String productId = "";
    private String productName = "";
    private int providerId;
    private String providerName = "";
    /**
     * The voucher id is the product as ordered; the voucher name holds its display text.
     */
    private int voucherId;
    private String voucherName = "";
    /**
     * The weight is kept as text, not as the grams value that Product holds as a number.
     */
    private String weight = "";
    private String paymentId = "";
    private String paymentLogo = "";
    private String paymentName = "";
    private String customerId = "";
    private String phone = "";
    /**
     * The quantity defaults to 0 until set; nothing here checks it against a product's limits.
     */
    private int quantity;
    private String originalAmount = "";
    private String priceStr = "";
    private String date = "";
    private String status = "";
    private String serialNumber = "";
    /**
     * Unlike the other texts, this field starts as null, so a reader must allow for null.
     */
    private String statusInfo;
    private String expiredTime = "";
    /**
     * Five independent status flags, each false until set; nothing here stops more than one of
     * them being true at once.
     */
    private boolean success, inProcess, waitingPayment, refund, expired;
    private ShippingAddress fromAddress;
    /**
     * Both addresses and the courier stay null until set, which is the state of a transaction that
     * ships nothing.
     */
    private ShippingAddress toAddress;
    private CourierInfo courier;
    private String awbNumber = "";
    private String deliveryStatus = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    /** The product (category) key. */
    public void setProductId(String productId) { this.productId = productId; }
    /**
     * This getter has no setter of the same name; its value comes from setProductId.
     */
    public String getProductType() { return productId; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public void setProviderId(int providerId) { this.providerId = providerId; }
    public String getProviderName() { return providerName; }
    public void setProviderName(String providerName) { this.providerName = providerName; }
    public int getVoucherId() { return voucherId; }
    public void setVoucherId(int voucherId) { this.voucherId = voucherId; }
    public String getVoucherName() { return voucherName; }
    public void setVoucherName(String voucherName) { this.voucherName = voucherName; }
    public String getWeight() { return weight; }
    public void setWeight(String weight) { this.weight = weight; }
    public String getPaymentId() { return paymentId; }
    public void setPaymentId(String paymentId) { this.paymentId = paymentId; }
    public String getPaymentLogo() { return paymentLogo; }
    public void setPaymentLogo(String paymentLogo) { this.paymentLogo = paymentLogo; }
    public String getPaymentName() { return paymentName; }
    public void setPaymentName(String paymentName) { this.paymentName = paymentName; }
    public String getCustomerId() { return customerId; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    /** The amount to pay, as text (original_amount). */
    public String getAmount() { return originalAmount; }
    /**
     * The value stored here is what getAmount returns.
     */
    public void setOriginalAmount(String originalAmount) { this.originalAmount = originalAmount; }
    /** The unit price, as text (price_str). */
    public String getPrice() { return priceStr; }
    /**
     * The value stored here is what getPrice returns.
     */
    public void setPriceStr(String priceStr) { this.priceStr = priceStr; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    /** Why the transaction failed or is pending, or null. */
    public String getStatusInfo() { return statusInfo; }
    public void setStatusInfo(String statusInfo) { this.statusInfo = statusInfo; }
    /**
     * The expiry time is kept as text and is not compared with the current time here.
     */
    public String getExpiredTime() { return expiredTime; }
    public void setExpiredTime(String expiredTime) { this.expiredTime = expiredTime; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public boolean isInProcess() { return inProcess; }
    public void setInProcess(boolean inProcess) { this.inProcess = inProcess; }
    public boolean isWaitingPayment() { return waitingPayment; }
    public void setWaitingPayment(boolean waitingPayment) { this.waitingPayment = waitingPayment; }
    public void setRefund(boolean refund) { this.refund = refund; }
    public void setExpired(boolean expired) { this.expired = expired; }
    /** Where a shipped order leaves from; null when nothing is shipped. */
    public ShippingAddress getFromAddress() { return fromAddress; }
    public void setFromAddress(ShippingAddress fromAddress) { this.fromAddress = fromAddress; }
    public ShippingAddress getToAddress() { return toAddress; }
    public void setToAddress(ShippingAddress toAddress) { this.toAddress = toAddress; }
    public CourierInfo getCourier() { return courier; }
    public void setCourier(CourierInfo courier) { this.courier = courier; }
    /**
     * The air waybill number and the delivery status are texts that start as "" and stay so for a
     * transaction with no shipment.
     */
    public String getAwbNumber() { return awbNumber; }
    public void setAwbNumber(String awbNumber) { this.awbNumber = awbNumber; }
    public String getDeliveryStatus() { return deliveryStatus; }
    public void setDeliveryStatus(String deliveryStatus) { this.deliveryStatus = deliveryStatus; }
}
