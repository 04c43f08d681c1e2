/*
 * Callbacks by which the creator fragment reports to its host activity.
 */
package net.lantalix.priceeye.chrome;

public interface PriceWatchCreatorListener {
    public void onWatchCreated();

    public void onCreationCancelled();
}
