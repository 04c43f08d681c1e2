/*
 * One candidate price from the page, with its signature, class, id and type; PriceEstimator later
 * fills in distance, gap and group.
 */
package net.lantalix.priceeye.lib;

class PriceEntry {
    final PriceEstimator estimator;
    double price;
    String signature;
    String className;
    String id;
    String priceType;
    int position;
    int gap;
    int group;
    int distance;

    public PriceEntry(PriceEstimator estimator, String signature, double priceValue, String className, String id, String priceType) {
        this.estimator = estimator;
        this.signature = signature;
        this.className = className;
        this.id = id;
        // Half the signature length by integer division, for example 41 characters give position
        // 20.
        position = this.signature.length() / 2;
        price = priceValue;
        this.priceType = priceType;
    }
}
