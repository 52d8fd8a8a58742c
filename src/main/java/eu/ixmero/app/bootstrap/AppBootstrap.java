/*
 * Turns the process arguments into a parsed command line held by GlobalContext, guarded so that
 * repeated starts are ignored.
 */
package eu.ixmero.app.bootstrap;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.Log;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Start of an app launched with command line arguments.
 */
public class AppBootstrap {

    private AppBootstrap() {
    }

    /**
     * Parses the arguments and stores the command line in {@link GlobalContext}. Only the first
     * call does anything. Arguments that are not options are kept in the command line's argument
     * list.
     */
    public static void start(String[] args) {
        // compareAndSet lets exactly one caller pass even when several start at once; the flag
        // stays set after a parse failure, so a later call cannot retry.
        if (!GlobalContext.started.compareAndSet(false, true)) {
            Log.warn("App already started");
            return;
        }

        Options options = new Options();
        // The only option is a flag without a value; -v and --verbose both set it.
        options.addOption("v", "verbose", false, "verbose logging");

        try {
            // Parsing stops at the first token that is not a known option; that token and all
            // after it go to the argument list.
            GlobalContext.setCmdLine(new DefaultParser().parse(options, args, true));
            Log.info("Command line: " + String.join(" ", args));
        } catch (ParseException e) {
            // On failure no command line is stored and the arguments are not logged.
            Log.error("Could not parse command line", e);
        }
    }
}
