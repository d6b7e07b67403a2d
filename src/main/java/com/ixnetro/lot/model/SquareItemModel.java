package com.ixnetro.lot.model;

/**
 * A square of the Mine tab's grid: its name, the page it opens, its place in the grid (sort,
 * ascending), and whether it is only for a logged-in user.
 */
public class SquareItemModel {
    public String name;
    public String url;
    public int sort;
    public boolean needLogin;
}
