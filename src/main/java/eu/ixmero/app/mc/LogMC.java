/*
 * Forwards log messages sent over the message channel to Log at the matching level; debug messages
 * are discarded.
 */
package eu.ixmero.app.mc;

import eu.ixmero.utils.Log;

public class LogMC implements MC.Impl {

    @Override
    public void init() {
        MC.on("log::debug", (String message) -> log("debug", message));

        MC.on("log::info", (String message) -> log("info", message));

        MC.on("log::warn", (String message) -> log("warn", message));

        MC.on("log::error", (String message) -> log("error", message));

        MC.on("log::wtf", (String message) -> log("wtf", message));
    }

    /**
     * level must be one of the five strings used in init; any other value matches no case and logs
     * nothing.
     */
    private static void log(String level, String message) {
        switch (level) {
            case "debug":
                // debug messages are ignored
                break;
            case "info":
                Log.info(message);
                break;
            case "warn":
                Log.warn(message);
                break;
            case "error":
                Log.error(message);
                break;
            case "wtf":
                Log.wtf(message);
                break;
        }
    }
}
