package com.zalsatix.eventbrowser.page;

import com.zalsatix.model.Square;

import java.util.Comparator;

/**
 * Base order of the squares on a page: squares marked "order first" come before the others. All
 * other pairs compare equal, so a stable sort keeps the server's order among them.
 */
public class SquaresComparator implements Comparator<Square> {

    /**
     * Returns a negative number when only lhs is ordered first, a positive one when only rhs is,
     * and 0 otherwise.
     */
    @Override
    public int compare(Square lhs, Square rhs) {
        boolean leftFirst = lhs.isOrderFirst();
        boolean rightFirst = rhs.isOrderFirst();
        if (leftFirst == rightFirst) {
            return 0;
        }
        return leftFirst ? -1 : 1;
    }
}
