/*
 * Registers lifecycle::exit, which logs a message and then terminates the JVM with status 0.
 */
package eu.ixmero.app.mc;

import eu.ixmero.utils.Log;

public class LifecycleMC implements MC.Impl {

    @Override
    public void init() {
        MC.on("lifecycle::exit", this::exit);
    }

    private void exit() {
        Log.info("*** Exiting ***");
        Runtime.getRuntime().exit(0);
    }
}
