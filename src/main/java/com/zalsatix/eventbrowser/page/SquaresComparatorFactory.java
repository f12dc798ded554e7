package com.zalsatix.eventbrowser.page;

import com.zalsatix.datastructure.Node;
import com.zalsatix.model.Page;

/**
 * Builds the comparator that orders a page's squares. A client app may replace this factory in
 * the dispatcher.
 */
public class SquaresComparatorFactory {

    /**
     * Returns the page's own comparator when it has one, otherwise the base order.
     */
    public SquaresComparator create(Node node, Page page) {
        SquaresComparator override = page.getSquaresComparatorOverride();
        if (override != null) {
            return override;
        }
        return new SquaresComparator();
    }
}
