/*
 * Orders entries by descending price and breaks ties by ascending distance from the chosen entry,
 * so PriceEstimator's removal of repeated prices keeps the nearest entry of each price.
 */
package net.lantalix.priceeye.lib;

import java.util.Comparator;

class PriceDistanceComparator implements Comparator<PriceEntry> {
    final PriceEstimator estimator;

    PriceDistanceComparator(PriceEstimator priceestimator) {
        estimator = priceestimator;
    }

    public int comparePriceThenDistance(PriceEntry pea1, PriceEntry pea2) {
        if (pea1.price < pea2.price) {
            return 1;
        }
        if (pea1.price > pea2.price) {
            return -1;
        }
        // Equal prices of 10 at distances 5 and 2 return 1, so the entry at distance 2 comes
        // first.
        if (pea1.distance > pea2.distance) {
            return 1;
        }
        return pea1.distance >= pea2.distance ? 0 : -1;
    }

    @Override
    public int compare(PriceEntry lhs, PriceEntry rhs) {
        return comparePriceThenDistance(lhs, rhs);
    }
}
