/*
 * Orders price entries by descending price, which PriceEstimator uses to put the highest price
 * first; the stored estimator is never read.
 */
package net.lantalix.priceeye.lib;

import java.util.Comparator;

class PriceComparator implements Comparator<PriceEntry> {
    final PriceEstimator estimator;

    PriceComparator(PriceEstimator priceestimator) {
        estimator = priceestimator;
    }

    /**
     * Prices 15 and 20 return 1, so 20 sorts ahead.
     */
    public int comparePrice(PriceEntry pe1, PriceEntry pe2) {
        if (pe1.price < pe2.price) {
            return 1;
        }

        if (pe1.price > pe2.price) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(PriceEntry lhs, PriceEntry rhs) {
        return comparePrice(lhs, rhs);
    }
}
