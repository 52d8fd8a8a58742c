/*
 * Wraps one real controller that is chosen once in the constructor: ClimatixGenericController when
 * the info has a generic mapping, ConnectionSwitchingController otherwise. Requests,
 * authentication, connection type, pausing, queue size, connection state and model name are all
 * forwarded to that delegate, so their state lives there. setSpecialDevices, setAutoConnectionType
 * and setEnabled update both the inherited state and the delegate.
 */
package eu.ixmero.controller.climatix;

import eu.ixmero.controller.Controller;
import eu.ixmero.controller.Request2;
import eu.ixmero.climatix.connection.ClimatixGenericController;
import eu.ixmero.climatix.ConnectionSwitchingController;
import eu.ixmero.devices.SpecialDeviceDatabase;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.ConnectionType;

public final class DelegatingController extends Controller {

    // One of these two will be used
    private ClimatixGenericController generic;
    /**
     * Set only when generic is not, so exactly one of the two is non-null.
     */
    private ConnectionSwitchingController nonGeneric;
    /**
     * Refers to whichever of the two was built; it is never reassigned after the constructor.
     */
    private Controller fastAccess;

    public DelegatingController(ClimatixJSONControllerInfo info) {
        super(info);

        if (info.hasGenericMapping()) {
            generic = new ClimatixGenericController(info);
            fastAccess = generic;
        } else {
            nonGeneric = new ConnectionSwitchingController(info);
            fastAccess = nonGeneric;
        }
    }

    @Override
    public ClimatixJSONControllerInfo getInfo() {
        return (ClimatixJSONControllerInfo) super.getInfo();
    }

    @Override
    public void setSpecialDevices(SpecialDeviceDatabase modelDb) {
        // The delegate is updated before the inherited state here, while the two setters below
        // update the inherited state first.
        fastAccess.setSpecialDevices(modelDb);
        super.setSpecialDevices(modelDb);
    }

    @Override
    public void setAuthentication(AuthenticationState authenticationState) {
        fastAccess.setAuthentication(authenticationState);
    }

    @Override
    public AuthenticationState getAuthentication() {
        return fastAccess.getAuthentication();
    }

    @Override
    public void executeRequest(Request2 request) {
        fastAccess.executeRequest(request);
    }

    @Override
    public void setAutoConnectionType(boolean autoConnectionType) {
        super.setAutoConnectionType(autoConnectionType);
        fastAccess.setAutoConnectionType(autoConnectionType);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        fastAccess.setEnabled(enabled);
    }

    @Override
    public void setConnectionType(ConnectionType connectionType) {
        fastAccess.setConnectionType(connectionType);
    }

    @Override
    public ConnectionType getConnectionType() {
        return fastAccess.getConnectionType();
    }

    @Override
    public void reloadConfiguration() {
        // Skips forwarding while fastAccess is still unset.
        if (fastAccess != null) {
            fastAccess.reloadConfiguration();
        }
    }

    @Override
    public void pause(boolean pause) {
        fastAccess.pause(pause);
    }

    @Override
    public Request2<?> createDummyRequest() {
        return fastAccess.createDummyRequest();
    }

    @Override
    public int getConnectionState() {
        return fastAccess.getConnectionState();
    }

    public Controller getDelegate() {
        return fastAccess;
    }

    @Override
    public String getModelName() {
        return fastAccess.getModelName();
    }

    /**
     * True exactly when the info had a generic mapping at construction time.
     */
    public boolean hasGenericMapping() {
        return generic != null;
    }

    @Override
    public int getQueueSize() {
        return fastAccess.getQueueSize();
    }
}
