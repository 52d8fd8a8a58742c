/*
 * Registers two MC handlers that return the current app variant's customer id and name.
 */
package eu.ixmero.app.mc;

import eu.ixmero.utils.AppVariant;

public class CustomerMC implements MC.Impl {
    @Override
    public void init() {
        MC.on("customer::id", () -> AppVariant.getInstance().customerId);
        MC.on("customer::name", () -> AppVariant.getInstance().name());
    }
}
