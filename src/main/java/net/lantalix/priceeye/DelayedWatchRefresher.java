/*
 * Runnable that, when run, asks the price watches service to refresh one watch by its row id,
 * using the picker's application context.
 */
package net.lantalix.priceeye;

import net.lantalix.priceeye.lib.PriceWatchesService;

class DelayedWatchRefresher implements Runnable {
    DelayedWatchRefresher(PriceEyePicker picker, long watchId) {
        this.picker = picker;
        this.watchId = watchId;
    }

    @Override
    public void run() {
        PriceWatchesService.refreshPriceWatch(picker.getApplicationContext(), watchId);
    }

    final PriceEyePicker picker;
    private final long watchId;
}
