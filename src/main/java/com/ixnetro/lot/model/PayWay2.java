package com.ixnetro.lot.model;

import java.io.Serializable;

/**
 * A receiving account of a pay way: its bank, holder, number and branch, the note shown with it,
 * what the payer is called there, and the amounts (yuan) it takes.
 */
public class PayWay2 implements Serializable {
    public String id;
    public String receiveBank;
    public String receiveName;
    public String bankAccount;
    public String bankAddress;
    public String text;
    public String payerName;
    public double minAmount;
    public double maxAmount;
}
