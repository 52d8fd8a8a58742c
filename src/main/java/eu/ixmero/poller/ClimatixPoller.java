/*
 * Runs one background thread per controller that refreshes device states and switches between an
 * unauthenticated mode and regular polling. While authMode is true, the thread only requests the
 * MAC and signature devices, marks the controller's other devices as disconnected once, and waits
 * a poll interval. Those two devices carry stateListener, which checks the license data and calls
 * setAuthMode. Once authenticated, each cycle refreshes the devices reported active by the global
 * device listener, then up to thirty stale devices of this controller. start, pause, reset and
 * stop work with the thread through the lock monitor and the running and polling flags, and notify
 * cuts its waits short.
 */
package eu.ixmero.poller;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.hardware.MultiStringDevice;
import eu.ixmero.devices.hardware.alarm.AlarmManagerDevice;
import eu.ixmero.devices.hardware.scheduler.Scheduler;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.StringDevice;
import eu.ixmero.generic.ParamCallable;
import eu.ixmero.state.Status;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.VerificationCache;
import org.apache.commons.lang3.builder.CompareToBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ClimatixPoller extends Poller {

    /**
     * Assigned once in the constructor; only devices whose getController() is this instance are
     * polled.
     */
    final Controller controller;
    /**
     * Cleared only by stop(); the thread returns as soon as it sees it false, and nothing sets it
     * back to true.
     */
    private volatile boolean running = true;
    /**
     * Set by start() and cleared by pause(); while false the thread pauses the controller and
     * parks in an untimed lock.wait().
     */
    private volatile boolean polling = false;
    /**
     * Monitor guarding the flags and the thread's waits; start, reset and stop notify on it to
     * wake the thread early.
     */
    private final Object lock = new Object();
    private Thread pollerThread = null;
    private StringDevice macDevice;
    private MultiStringDevice signatureDevice;
    /**
     * True means authentication mode: regular polling is held off and only the MAC and signature
     * devices are requested. It starts true, so every poller begins unauthenticated.
     */
    private final AtomicBoolean authMode = new AtomicBoolean(true);
    /**
     * Asks the next unauthenticated cycle to mark this controller's other devices NO_CONNECTION
     * once; set when the poller drops from authenticated back to auth mode.
     */
    private volatile boolean resetPending = true;


    @Override
    public final Controller getController() {
        return controller;
    }

    @Override
    public final void start() {
        synchronized (lock) {
            // A thread that has already returned is no longer alive, so a fresh one is built here.
            if (pollerThread == null || !pollerThread.isAlive()) {
                pollerThread = new Thread(() -> {
                    while (true) {
                        try {

                            synchronized (lock) {
                                // stop() clears running and notifies, so the thread exits here
                                // instead of looping.
                                if (!running) return;
                                // Paused: the controller is paused and the thread waits without
                                // timeout until start, reset or stop notifies the lock, then
                                // re-checks from the top.
                                if (!polling) {
                                    controller.pause(false);
                                    lock.wait();
                                    if (!running) return;
                                    continue;
                                }
                                // cycleCount counts only authenticated cycles; reset() sets it
                                // back to zero.
                                if (!authMode.get()) cycleCount++;
                            }

                            // authenticated
                            if (!authMode.get()) {
                                // active devices
                                ParamCallable deviceListener = GlobalContext.getDeviceListener();
                                // The listener's call(null) result is cast to a collection of
                                // devices; the MAC device is always added first so it is refreshed
                                // with the active ones.
                                if (deviceListener != null) {
                                    Collection<Device> activeDevices = (Collection<Device>) deviceListener.call(null);
                                    Set<Device> allVisible = new LinkedHashSet<>();
                                    allVisible.add(macDevice);
                                    try {
                                        for (Device d : activeDevices) {
                                            // Only stateful devices on this controller are kept;
                                            // if iteration throws, the error is logged and the
                                            // devices collected so far are still polled.
                                            if (d != null && d.hasState() && d.getController() == controller) allVisible.add(d);
                                        }
                                    } catch (Exception e) {
                                        Log.exception(e);
                                    }

                                    synchronized (lock) {
                                        // Re-checked after the collection step: if a pause or a
                                        // switch to auth mode happened meanwhile, the controller
                                        // is paused and the thread ends, so a later start()
                                        // creates a new one.
                                        if (!polling || authMode.get()) {
                                            controller.pause(false);
                                            return;
                                        }
                                    }

                                    // Sorted by last update time ascending, so the oldest state is
                                    // sent first; on equal times non-Scheduler devices (key 0) go
                                    // before Scheduler ones (key 1). For example times 100, 100
                                    // (scheduler) and 50 give 50, then the plain 100, then the
                                    // scheduler.
                                    List<Device> allVisibleSorted = new ArrayList<>(allVisible);
                                    // sort by state age descending (oldest states first)
                                    Collections.sort(allVisibleSorted, (a, b) -> new CompareToBuilder().append(a.getLastUpdateTime(), b.getLastUpdateTime()).append(a instanceof Scheduler ? 1 : 0, b instanceof Scheduler ? 1 : 0).toComparison());

                                    // active or requestedrecently devices
                                    for (Device device : allVisibleSorted) {
                                        try {
                                            // Schedulers are refreshed through refresh() instead
                                            // of sendState; a failure on one device is logged and
                                            // the rest are still handled.
                                            if (device instanceof Scheduler) ((Scheduler) device).refresh();
                                            else device.sendState(false, false);
                                        } catch (Exception e) {
                                            Log.exception(e);
                                        }
                                    }
                                }

                                //other devices from big circut
                                long now = System.currentTimeMillis();
                                Set<Device> visibleDevices = new LinkedHashSet<>();
                                for (Device device : GlobalContext.rootGroup.getDevices()) {
                                    if (device.getController() != controller || !device.hasState()) continue;
                                    synchronized (lock) {
                                        // A pause or loss of authentication during the scan pauses
                                        // the controller and stops collecting, but devices already
                                        // collected are still requested below.
                                        if (!polling || authMode.get()) {
                                            controller.pause(false);
                                            break;
                                        }
                                    }
                                    // exclude devices that do not need frequent refresh
                                    if (excludedGuiTypes.contains(device.getInfo().getGuiType())) continue;
                                    try {
                                        // Age is milliseconds since the last update; for example
                                        // now 10000 and last update 4000 give 6000, which is
                                        // requested only if it exceeds the interval for the
                                        // device's kind.
                                        long age = now - device.getLastUpdateTime();
                                        if (device instanceof Scheduler) {
                                            // A scheduler with any day already refreshing is
                                            // skipped in this pass.
                                            if (((Scheduler) device).anyDayRefreshing()) continue;
                                            if (age > GlobalContext.runMode.getSchedulerInterval()) visibleDevices.add(device);
                                        } else if (device instanceof AlarmManagerDevice) {
                                            if (age > GlobalContext.runMode.getAlarmInterval()) visibleDevices.add(device);
                                        } else {
                                            if (age > GlobalContext.runMode.getInactiveInterval()) visibleDevices.add(device);
                                        }
                                    } catch (Exception e) {
                                        // A device whose age or type check throws is silently left
                                        // out of this pass.
                                        continue;
                                    }
                                }
                                // Same ordering as the active set: oldest first, schedulers after
                                // other devices on equal times.
                                List<Device> visibleDevicesSorted = new ArrayList<>(visibleDevices);
                                // sort by state age descending (oldest states first)
                                Collections.sort(visibleDevicesSorted, (a, b) -> new CompareToBuilder().append(a.getLastUpdateTime(), b.getLastUpdateTime()).append(a instanceof Scheduler ? 1 : 0, b instanceof Scheduler ? 1 : 0).toComparison());

                                // Devices past the thirtieth stay stale and, being older next
                                // time, sort nearer the front in a later cycle.
                                List<Device> limited = new ArrayList<>(30);
                                for (Device device : visibleDevicesSorted) {
                                    if (limited.size() >= 30) break;
                                    limited.add(device);
                                }

                                // At most thirty stale devices are requested, oldest first.
                                for (Device device : limited) {
                                    try {
                                        device.sendState(false, false);
                                    } catch (Exception e) {
                                        Log.exception(e);
                                    }
                                }

                            } else {

                                // The unauthenticated branch runs wholly under the lock; the MAC
                                // and signature devices carry stateListener, so their state
                                // updates drive the license check.
                                synchronized (lock) {
                                    // unauthenticated
                                    // inactive mac
                                    if (macDevice != null) {
                                        macDevice.sendState(false, false);
                                    }
                                    if (signatureDevice != null) {
                                        signatureDevice.sendState(false, false);
                                    }
                                    // Runs once per entry into auth mode: every other stateful
                                    // device of this controller is set to NO_CONNECTION, and the
                                    // flag is cleared so later cycles skip this.
                                    if (resetPending) {
                                        for (Device device : GlobalContext.rootGroup.getDevices()) {
                                            if (device.getController() == controller && device.hasState()) {
                                                if (!Arrays.asList(macDevice, signatureDevice).contains(device)) {
                                                    device.setConnectionState(Status.NO_CONNECTION);
                                                }
                                            }
                                        }
                                        resetPending = false;
                                    }

                                    // Still in auth mode: wait one poll interval, or less if
                                    // start, reset or stop notifies, then retry the two requests.
                                    // If the mode flipped during the requests, the code falls
                                    // through to the normal wait below.
                                    if (authMode.get()) {
                                        lock.wait(GlobalContext.runMode.getPollInterval());
                                        continue;
                                    }
                                }
                            }

                            synchronized (lock) {
                                // Normal pacing between authenticated cycles; a notify from start
                                // or reset ends the wait early.
                                if (polling && !authMode.get()) {
                                    lock.wait(GlobalContext.runMode.getPollInterval());
                                }
                            }

                        } catch (Exception e) {
                            // Any failure in a cycle, including an interrupted wait, is logged and
                            // followed by a poll-interval sleep, and the loop continues, so the
                            // thread ends only through its return statements.
                            Log.error("ClimatixPoller cycle error: " + controller.getInfo().getName(), e);
                            try {
                                Thread.sleep(GlobalContext.runMode.getPollInterval());
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                });
                pollerThread.setName("ClimatixPoller " + controller.getInfo().getName());
                pollerThread.start();
            }
            // Set on every call, even when the thread already exists; the notify wakes a thread
            // parked in the paused wait.
            polling = true;
            lock.notify();
        }

        Log.info("ClimatixPoller started " + controller.getInfo().getName());
    }

    @Override
    public final void pause() {
        synchronized (lock) {
            // Cleared before reset() so the notifyAll inside reset wakes the thread into the
            // paused branch; the lock is reentrant, so the nested synchronized block is fine.
            polling = false;
            reset();
        }

        Log.info("ClimatixPoller paused " + controller.getInfo().getName());
        // Called outside the lock: it switches back to auth mode and marks the controller not
        // authenticated. If it was authenticated, it also schedules the NO_CONNECTION pass.
        setAuthMode(true);
    }

    @Override
    public final void reset() {
        synchronized (lock) {
            Log.info("ClimatixPoller reset " + controller.getInfo().getName());
            // Zeroing the counter and notifying all waiters cuts short any timed wait, so the
            // thread re-evaluates its flags at once.
            cycleCount = 0;
            lock.notifyAll();
        }
    }

    @Override
    public final void stop() {
        synchronized (lock) {
            // super.stop() drops all observers before the thread is told to finish.
            super.stop();
            running = false;
            lock.notifyAll();
        }
    }

    /**
     * Setting authentication mode
     *
     * @param active - authentication mode active (regular polling inactive)
     */
    private void setAuthMode(boolean active) {
        boolean oldActive;
        // getAndSet returns the previous mode, so the log and reset() happen only on a real
        // change; repeated calls with the same value only re-apply the authentication state.
        if ((oldActive = authMode.getAndSet(active)) != active) {
            Log.info(controller.getInfo().getName() + " Changing poller auth mode to " + active);
            reset();
        }

        if (active) {
            controller.setAuthentication(Controller.AuthenticationState.NOT_AUTHENTICATED);
            // Only a change from authenticated to auth mode schedules the NO_CONNECTION pass;
            // staying in auth mode does not repeat it.
            if (!oldActive) resetPending = true;
        } else {
            controller.setAuthentication(Controller.AuthenticationState.AUTHENTICATED);
            resetPending = false;
        }
    }

    public final void markNoConnection() {
        // Needs macDevice to be set; if the controller supplied no MAC device, this dereference
        // throws NullPointerException.
        macDevice.setConnectionState(Status.NO_CONNECTION);
    }

    public final boolean isAuthenticated() {
        // Returns the authMode flag unchanged, which is true while authentication mode is active,
        // as after construction or pause().
        return authMode.get();
    }


    public ClimatixPoller(DelegatingController controller) {
        this.controller = controller;
        // The MAC and signature devices come from the controller's special devices and may be
        // null; a missing MAC device makes the license check report LICENSING_PROBLEM.
        StringDevice macDevice = controller.getSpecialDevices().getMacDevice();
        Log.info("Setting macDevice " + (macDevice != null ? macDevice.hashCode() : null) + " on Climatix poller " + this.controller.getInfo().getName());
        if (this.macDevice != null) this.macDevice.removeListener(StateUpdateMode.ALWAYS, stateListener);
        this.macDevice = macDevice;
        // stateListener is a field initialised before this constructor body runs, so it is
        // non-null here; the MAC device calls it on every update (ALWAYS).
        if (this.macDevice != null) this.macDevice.addListener(false, StateUpdateMode.ALWAYS, stateListener);

        MultiStringDevice signatureDevice = controller.getSpecialDevices().getSignatureDevice();
        Log.info("Setting signatureDevice " + (signatureDevice != null ? signatureDevice.hashCode() : null) + " on Climatix poller " + this.controller.getInfo().getName());
        if (this.signatureDevice != null) {
            this.signatureDevice.removeListener(StateUpdateMode.CHANGE, stateListener);
            this.signatureDevice.setForceWrite(false);
        }
        this.signatureDevice = signatureDevice;
        if (this.signatureDevice != null) {
            // The signature device calls the listener only on change, and force write is turned on
            // for it while this poller holds it.
            this.signatureDevice.addListener(false, StateUpdateMode.CHANGE, stateListener);
            this.signatureDevice.setForceWrite(true);
        }
    }

    /**
     * Decides authentication from the MAC and signature device states, publishes a PollStatus
     * through addListener and ends with setAuthMode(!authenticated). The checks run in order, and
     * the first failing one sets the status.
     */
    private final StateListener stateListener = () -> {
        boolean authenticated = true;
        // In trace mode the license checks are skipped: status goes to NONE and authenticated
        // stays true.
        if (GlobalContext.trace) {
            addListener(PollStatus.NONE);
        } else {
            if (GlobalContext.settings == null) {
                Log.info(getController().getInfo().getName() + " checkAuthentication: GlobalContext.macs == null");
                authenticated = false;
                addListener(PollStatus.LICENSING_PROBLEM);
            } else if (macDevice == null) {
                Log.info(getController().getInfo().getName() + " checkAuthentication: macDevice == null");
                authenticated = false;
                addListener(PollStatus.LICENSING_PROBLEM);
            } else if (macDevice.getState().getStatus() != Status.KNOWN) {
                Log.info(getController().getInfo().getName() + " checkAuthentication: macDevice.getState().getStatus() != StateStatus.KNOWN");
                authenticated = false;
                addListener(PollStatus.CONNECTION_PROBLEM);
            } else if (macDevice.getStateText() == null) {
                Log.info(getController().getInfo().getName() + " checkAuthentication: macDevice.getStateFormattedString() == null");
                authenticated = false;
                addListener(PollStatus.CONNECTION_PROBLEM);
            } else {
                // Which mechanism runs depends only on whether GlobalContext.locale is null.
                if (GlobalContext.locale == null) {
                    // new locking mechanism
                    if (signatureDevice != null) {
                        // A signature device with status NONE keeps the poller unauthenticated but
                        // still reports OK.
                        if (signatureDevice.getState().getStatus() == Status.NONE) {
                            authenticated = false; // do not authenticate if no signature devce
                            addListener(PollStatus.OK);
                        } else {
                            String signature = signatureDevice.getStateText();
                            String mac = macDevice.getStateText();
                            // The signature must be at least 80 characters and the MAC text
                            // exactly 17 before VerificationCache is asked; anything else is a
                            // licensing problem without a verification call.
                            if (signature != null && !signature.isEmpty() && signature.length() >= 80 && mac.length() == 17) {
                                boolean valid = VerificationCache.isVerified(macDevice.getStateText(), signature);
                                if (!valid) Log.info(getController().getInfo().getName() + " verification result: " + valid);
                                authenticated = valid;
                                addListener(authenticated ? PollStatus.OK : PollStatus.LICENSING_PROBLEM);
                            } else {
                                authenticated = false;
                                addListener(PollStatus.LICENSING_PROBLEM);
                            }
                        }
                    } else {
                        authenticated = false;
                        addListener(PollStatus.LICENSING_PROBLEM);
                    }
                } else {
                    // old locking mechanism
                    authenticated = GlobalContext.settings.values().contains(macDevice.getStateText());
                    addListener(authenticated ? PollStatus.OK : PollStatus.LICENSING_PROBLEM);
                }
            }
        }
        // Runs on every path: trace mode and passed checks leave auth mode, and every other
        // outcome enters or stays in it.
        setAuthMode(!authenticated);
    };
}
