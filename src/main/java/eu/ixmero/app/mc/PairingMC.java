/*
 * Exposes app pairing to the frontend: fetching the MAC address of one controller or of all
 * controllers at once, and reactivating the app pairing. Results go back as strings through
 * MC.valueOf.
 */
package eu.ixmero.app.mc;

import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.ResultCode;
import eu.ixmero.topic.AppPairing;
import eu.ixmero.utils.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class PairingMC implements MC.Impl  {

    @Override
    public void init() {
        MC.on("pairing::fetchController", this::fetchController);
        MC.on("pairing::fetchAllControllers", this::fetchAllControllers);
        MC.on("pairing::reactivate", this::reactivate);
    }

    /**
     * Fetches the given controller and returns the result code
     */
    private String fetchController(String controllerId) {
        final Controller c = ControllerRegistry.getController(controllerId);
        final ResultCode fetchRet = AppPairing.fetchMacAddress(c);
        return MC.valueOf(fetchRet);
    }

    /**
     * Fetches all enabled controllers in parallel; returns whether any fetch succeeded
     */
    private String fetchAllControllers() {
        final AtomicBoolean success = new AtomicBoolean(false);
        // The latch counts every registered controller, enabled or not. Each thread must count
        // down even when it skips a disabled controller, or await would never return.
        final CountDownLatch countDownLatch = new CountDownLatch(ControllerRegistry.getControllers().size());
        for (final Controller c : ControllerRegistry.getControllers()) {
            final Thread t = new Thread(() -> {
                if(c.isEnabled()) {
                    final ResultCode ret = AppPairing.fetchMacAddress(c);
                    if(ret == ResultCode.OK) {
                        // An AtomicBoolean is used because several threads may set it at once; one
                        // OK result is enough for "true".
                        success.set(true);
                    }
                }
                countDownLatch.countDown();
            }, "Controller fetch " + c.getUid() + " (" + c.getInfo().getName() + ")");
            t.start();
        }

        try {
            // Blocks the handler until all fetches finish; if interrupted, it returns the success
            // value reached so far.
            countDownLatch.await();
        } catch (final InterruptedException e) {
            Log.warn(e);
        }
        return MC.valueOf(success.get());
    }

    /**
     * Reactivates the app pairing
     */
    private String reactivate(String doParallel) {
        // Parallel mode is used only for the exact string "true"; null or any other value means
        // false.
        return MC.valueOf(AppPairing.activateApp(MC.TRUE.equals(doParallel)));
    }

}
