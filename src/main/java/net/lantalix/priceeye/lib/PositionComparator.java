/*
 * Orders price entries by ascending page position, so PriceEstimator can walk them in page order
 * when it assigns groups; the stored estimator is never read.
 */
package net.lantalix.priceeye.lib;

import java.util.Comparator;

class PositionComparator implements Comparator<PriceEntry> {
    final PriceEstimator estimator;

    PositionComparator(PriceEstimator priceestimator) {
        estimator = priceestimator;
    }

    /**
     * Positions 7 and 3 return 1, so 3 sorts first.
     */
    public int comparePosition(PriceEntry pe1, PriceEntry pe2) {
        if (pe1.position > pe2.position) {
            return 1;
        }
        if (pe1.position < pe2.position) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(PriceEntry lhs, PriceEntry rhs) {
        return comparePosition(lhs, rhs);
    }
}
