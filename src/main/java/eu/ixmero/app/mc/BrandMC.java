package eu.ixmero.app.mc;

/**
 * Handlers of the brand the app runs as. The brand is known from {@link eu.ixmero.utils.AppIdentity},
 * whose members all serve the back end; CustomerMC exposes the variant itself.
 */
public class BrandMC implements MC.Impl {
    @Override
    public void init() {
    }
}
