package com.ixnetro.lot.model;

/**
 * One row of a play's number board: its title, its numbers separated by "|" (for dragonTiger,
 * sub-rows separated by ","), the picks it needs, and, where each number pays its own odds, those
 * odds in the same order.
 */
public class PlayWayLayoutModel {
    public String title;
    public String numbers;
    public int minSel;
    public String odds;
}
