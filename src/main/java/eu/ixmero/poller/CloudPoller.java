/*
 * Refreshes the device states of one cloud controller on a background thread, pacing the work by
 * counting cycles. Each cycle raises cycleCount, decides from it whether schedulers and devices
 * without listeners are due, requests those devices and waits one poll interval. start and pause
 * toggle the running flag under the lock monitor. pause and reset zero the counter so the next
 * cycle counts as the first, and stop interrupts the thread to end it.
 */
package eu.ixmero.poller;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.cloud.CloudController;
import eu.ixmero.devices.hardware.scheduler.Scheduler;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.utils.Log;

import java.util.Collection;

public final class CloudPoller extends Poller {

    CloudController controller;

    /**
     * False until start(); while false the thread pauses the controller and waits on the lock.
     */
    private volatile boolean running = false;
    private volatile boolean anchorPending = false;
    private final Object lock = new Object();
    private Thread pollerThread = null;

    public CloudPoller(CloudController controller) {
        this.controller = controller;
    }

    @Override
    public final synchronized  void start() {
        if (pollerThread == null || !pollerThread.isAlive()) {
            pollerThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    while (true) {
                        try {

                            boolean inactive;
                            boolean schedulers;

                            synchronized (lock) {
                                // The wait has no timeout; start() ends it with notify.
                                if (!running) {
                                    controller.pause(false);
                                    lock.wait();
                                }
                                cycleCount++;
                                // Interval values act as cycle counts here. With an inactive
                                // interval of 5, devices without listeners are polled on cycles 1,
                                // 5, 10 and so on; with a scheduler interval of 4, schedulers are
                                // polled on cycles 1, 5, 9 and so on.
                                inactive = cycleCount == 1 || cycleCount % GlobalContext.runMode.getInactiveInterval() == 0;
                                schedulers = cycleCount == 1 || cycleCount % GlobalContext.runMode.getSchedulerInterval() == 1;
                            }

                            Iterable<Device<?>> devices = GlobalContext.rootGroup.getDevices();
                            for (Device device : devices) {
                                if (device.getController() != controller) continue;
                                synchronized (lock) {
                                    // A pause during the pass pauses the controller and abandons
                                    // the remaining devices.
                                    if (!running) {
                                        controller.pause(false);
                                        break;
                                    }
                                }
                                // exclude devices that do not need frequent refresh
                                if (excludedGuiTypes.contains(device.getInfo().getGuiType())) continue;
                                // Failures on one device are ignored so the rest of the pass still
                                // runs.
                                try {
                                    if (device instanceof Scheduler) {
                                        // Schedulers are polled only on scheduler cycles, and not
                                        // while any day is already refreshing.
                                        if (!schedulers || ((Scheduler) device).anyDayRefreshing()) continue;
                                        if (device.hasState()) device.sendState(false, false);
                                    } else {
                                        // Devices with listeners are polled every cycle, others
                                        // only on inactive cycles, and stateless ones never.
                                        if (!inactive && !device.hasListeners()) continue;
                                        if (!device.hasState()) continue;
                                        device.sendState(false, false);
                                    }
                                } catch (Exception e) {
                                    //continue
                                }
                            }

                            synchronized (lock) {
                                if (anchorPending) {
                                    anchorPending = false;
                                    running = false;
                                    Log.info("Waiting for controller anchor");
                                    controller.sendDummyRequest();
                                    Log.info("Waiting for controller anchor finished");
                                    lock.notify();
                                }
                            }

                            synchronized (lock) {
                                // Only a running poller waits here; after a pause the next loop
                                // parks in the untimed wait instead.
                                if (running) lock.wait(GlobalContext.runMode.getPollInterval());
                            }

                        } catch (InterruptedException e) {
                            // An interrupt, as sent by stop(), ends the thread whether it arrives
                            // during a wait or during the error sleep.
                            return;
                        } catch (Exception e) {
                            Log.error("CloudPoller cycle error", e);
                            try {
                                Thread.sleep(GlobalContext.runMode.getPollInterval());
                            } catch (InterruptedException ex) {
                                return;
                            }
                        }
                    }
                }
            });
            pollerThread.setName("CloudPoller");
            pollerThread.start();
        }

        synchronized (lock) {
            // Set even when the thread already exists, so start also resumes a paused poller;
            // notify wakes the untimed wait.
            running = true;
            lock.notify();
        }

        Log.info("CloudPoller started");
    }

    @Override
    public final void pause() {
        synchronized (lock) {
            // No notify is sent, so a thread in its timed wait finishes that wait before it sees
            // the flag and parks.
            running = false;
        }
        Log.info("CloudPoller paused");
        // Zeroing the counter makes the first cycle after the next start a full one, with both
        // schedulers and devices without listeners due.
        reset();
    }

    @Override
    public final synchronized void stop() {
        super.stop();
        // The interrupt ends the thread; a later start() makes a new one.
        if (pollerThread != null) pollerThread.interrupt();
    }

    @Override
    public final void reset() {
        cycleCount = 0;
    }

    @Override
    public final Controller getController() {
        return controller;
    }

}
