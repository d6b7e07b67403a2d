/*
 * Orders squares by their sort field, lowest first; Integer.compare cannot overflow the way a
 * subtraction of two ints can.
 */
package com.ixnetro.lot.comparator;

import com.ixnetro.lot.model.SquareItemModel;

import java.util.Comparator;

/** Squares in grid order: sort ascending. */
public class SquareComparator implements Comparator<SquareItemModel> {

    @Override
    public int compare(SquareItemModel a, SquareItemModel b) {
        return Integer.compare(a.sort, b.sort);
    }
}
