package com.ixnetro.lot.model;

import java.io.Serializable;
import java.util.List;

/** A way to pay in (e.g. bank transfer) with the receiving accounts it offers. */
public class PayWayModel2 implements Serializable {
    public String title;
    public List<PayWay2> payways;
}
