package com.app.clutchaura.models;

/** One withdraw amount offered for a method: the points it costs and the money it pays. */
public class WithdrawAmountData {

    private final String id;
    private final String points;
    private final String value;

    /**
     * The withdraw request sends points as its amount: the ₹50 row sends 500, not its value.
     */
    public WithdrawAmountData(String id, String points, String value) {
        this.id = id;
        this.points = points;
        this.value = value;
    }

    public String getPoints() {
        return points;
    }

    public String getValue() {
        return value;
    }
}
