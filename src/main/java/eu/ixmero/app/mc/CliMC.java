/*
 * Registers two handlers that read the command line AppBootstrap stored in GlobalContext at every
 * call, so they see it once parsing has finished.
 */
package eu.ixmero.app.mc;

import eu.ixmero.context.GlobalContext;

import java.util.Collections;

import org.apache.commons.cli.CommandLine;

/**
 * Exposes the command line the app was started with. Without arguments besides -v/--verbose no
 * command line is stored, and the handlers answer as for an empty one.
 */
public class CliMC implements MC.Impl {
    @Override
    public void init() {
        // Arguments that are not options, in order, as a JSON list.
        MC.on("cli::args", () -> {
            CommandLine cmdLine = GlobalContext.getCmdLine();
            return MC.valueOf(cmdLine != null ? cmdLine.getArgList() : Collections.emptyList());
        });
        MC.on("cli::hasOption", (String option) -> {
            CommandLine cmdLine = GlobalContext.getCmdLine();
            // Answers false when nothing was parsed or no option name is given; hasOption accepts
            // the short or the long name, e.g. v or verbose.
            return MC.valueOf(cmdLine != null && option != null && cmdLine.hasOption(option));
        });
    }
}
