/*
 * Routes user messages to the log and file display to GlobalContext. notifyInfo logs at INFO, and
 * showError and notifyError log at ERROR.
 */
package eu.ixmero.utils;

import eu.ixmero.context.GlobalContext;

/**
 * Messages for the user.
 */
public final class Notifier {

    /**
     * Opens the file with the system's default application.
     */
    public static void showFile(final String path) {
        GlobalContext.openFile(path);
    }

    public static void showError(final String message) {
        notifyError(message);
    }

    public static void notifyInfo(final String message) {
        Log.info(message);
    }

    public static void notifyError(final String message) {
        Log.error(message);
    }
}
