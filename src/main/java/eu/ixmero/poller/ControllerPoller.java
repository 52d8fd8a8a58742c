/*
 * Polls by push rather than a thread: start asks the cloud controller to listen for pushes on
 * every register value stored for its uid, pause calls the same method with a null map, and reset
 * does nothing.
 */
package eu.ixmero.poller;

import eu.ixmero.controller.Controller;
import eu.ixmero.cloud.CloudController;
import eu.ixmero.register.RegisterDatabase;

import java.util.Map;

public final class ControllerPoller extends Poller {

    CloudController controller;
    CloudPoller cloudPoller;

    public ControllerPoller(CloudController controller) {
        this.controller = controller;
        cloudPoller = new CloudPoller(controller);
    }

    @Override
    public final Controller getController() {
        return controller;
    }

    @Override
    public final synchronized void start() {
        controller.startPushListening(RegisterDatabase.getAllValues(controller.getInfo().getUid()));
    }

    @Override
    public final void pause() {
        controller.startPushListening((Map) null);
    }

    @Override
    public final void reset() {
    }

}
