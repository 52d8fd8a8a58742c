/*
 * Registers read-only handlers without arguments that pass the app's brand facts from AppIdentity
 * to the front end, with the boolean ones converted through MC.valueOf.
 */
package eu.ixmero.app.mc;

import eu.ixmero.utils.AppIdentity;

/**
 * Handlers of the brand the app runs as, from {@link AppIdentity}. CustomerMC exposes the variant
 * itself.
 */
public class BrandMC implements MC.Impl {
    @Override
    public void init() {
        MC.on("brand::name", () -> AppIdentity.getBrand().name());
        MC.on("brand::identity", AppIdentity::getIdentity);
        MC.on("brand::isBranded", () -> MC.valueOf(AppIdentity.isBranded()));
        MC.on("brand::isRebranded", () -> MC.valueOf(AppIdentity.isRebranded()));
        MC.on("brand::isOts", () -> MC.valueOf(AppIdentity.isOtsApp()));
    }
}
