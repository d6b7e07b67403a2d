package com.ixnetro.lot.event;

/** A quick bet went through and was shared: the bet window can close. */
public class BetSuccessEvent {
}
