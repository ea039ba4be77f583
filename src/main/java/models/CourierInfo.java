package models;

import java.io.Serializable;

/**
 * A courier offer for a shipped order: the order flow gets it from shipping_costs (cost as a
 * number and as text, estimation, total to pay); a transaction's shipping gives id, name, cost
 * text and etd.
 */
public class CourierInfo implements Serializable {
    private String id = "";
    private String name = "";
    private String cost = "";
    private String costText = "";
    private String estimation = "";
    private String etd = "";
    private int paymentAmount;
    private String paymentAmountText = "";

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCost() { return cost; }
    public void setCost(String cost) { this.cost = cost; }
    public void setCost(int cost) { setCost(String.valueOf(cost)); }
    public String getCostText() { return costText; }
    public void setCostText(String costText) { this.costText = costText; }
    public String getEstimation() { return estimation; }
    public void setEstimation(String estimation) { this.estimation = estimation; }
    public String getEtd() { return etd; }
    public void setEtd(String etd) { this.etd = etd; }
    public void setPaymentAmount(int paymentAmount) { this.paymentAmount = paymentAmount; }
    public String getPaymentAmountText() { return paymentAmountText; }
    public void setPaymentAmountText(String paymentAmountText) { this.paymentAmountText = paymentAmountText; }
}
