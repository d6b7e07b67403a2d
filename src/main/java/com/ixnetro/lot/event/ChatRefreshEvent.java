package com.ixnetro.lot.event;

/** The user logged out (or changed): screens drop what they show of the old session. */
public class ChatRefreshEvent {
}
