package net.lantalix.priceeye.lib;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * chrome client for the price check page; console messages are not reported.
 */
class LoggingChromeClient extends WebChromeClient {
    final PriceCheckTask task;

    LoggingChromeClient(PriceCheckTask task) {
        super();
        this.task = task;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // The branch is empty, so error messages take the same path as all other levels.
        if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
            // errors are not reported
        }
        // false lets the default handling run
        return false;
    }
}
