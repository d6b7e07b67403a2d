package com.ixnetro.lot.model;

/** The answer to a bank-transfer report: the pending recharge order; the app reads none of it. */
public class RechargeBankModel {
}
