/*
 * Base for the pollers: subclasses supply start, pause, reset and the controller, and share the
 * excluded GUI types, the cycle counter and an observable poll status.
 */
package eu.ixmero.poller;

import eu.ixmero.controller.Controller;
import eu.ixmero.generic.ObservableBase;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.utils.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Poller extends ObservableBase {

    // GUI types of devices that are not refreshed by the pollers
    Collection<TopologyInfo.GuiType> excludedGuiTypes = Arrays.asList(TopologyInfo.GuiType.NONE,
            TopologyInfo.GuiType.HIDDEN_NOT_REFRESHED, TopologyInfo.GuiType.PRESET);
    /**
     * Volatile because a poller thread increments it while reset() may zero it from another
     * thread.
     */
    protected volatile long cycleCount = 0;

    public abstract void start();

    public abstract void pause();

    public abstract void reset();

    public void stop() {
        // After all observers are removed, later status changes reach nobody.
        removeAllListeners();
    }

    public abstract Controller getController();

    public enum PollStatus {NONE, OK, CONNECTION_PROBLEM, LICENSING_PROBLEM}

    private AtomicReference<PollStatus> status = new AtomicReference<>(PollStatus.NONE);

    public final void addListener(PollStatus status) {
        // getAndSet makes the check and update one atomic step; listeners are notified and the
        // change logged only when the status differs, so setting OK twice in a row notifies once.
        if (this.status.getAndSet(status) != status) {
            Log.info(getController().getInfo().getName() + " Poller status changed to " + status);
            notifyListeners();
        }
    }

    public final PollStatus getStatus() {
        return status.get();
    }

}
