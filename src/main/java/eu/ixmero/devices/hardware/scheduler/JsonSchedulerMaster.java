/*
 * Serialises access to a controller's scheduler strings through one shared set of day string
 * devices and a 19-character sync string. Slaves queue read requests with requestScheduler or
 * write bundles with requestWrite, and a single worker thread takes them one at a time, writes
 * first. For each request the worker claims the sync lock with its own token, waits until the
 * controller grants it, then either reads all eight day strings or writes new ones and commits
 * them, and finally releases the lock. Day device listeners parse each incoming string, pass it to
 * the slaves registered for that scheduler number and count down the worker's latch.
 */
package eu.ixmero.devices.hardware.scheduler;

import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.StringDevice;
import eu.ixmero.generic.DayOfWeek;
import eu.ixmero.info.deviceinfo.JsonSchedulerMasterDeviceInfo;
import eu.ixmero.info.deviceinfo.StringDeviceInfo;
import eu.ixmero.state.EmptyValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;
import eu.ixmero.utils.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;

public class JsonSchedulerMaster extends Device {
    /**
     * Eight day string devices, position i bound to DayOfWeek.fromInt(i); the same devices serve
     * every scheduler number, so only one scheduler can be read or written at a time.
     */
    private List<StringDevice> days = new ArrayList<>(8);
    private StringDevice syncDevice;
    private String syncString;
    /**
     * Indexed by scheduler number, not by day: the constructor pre-fills sets for 0 to 99 so get
     * never fails in that range, and registerSlave only adds numbers in that range.
     */
    private List<Set<JsonSchedulerSlave>> slavesByDay = new ArrayList<>(100);
    /**
     * Guards dayQueue, writeQueue, currentScheduler, currentWrite and latch across caller threads,
     * day listeners and the worker; the worker waits on it while both queues are empty.
     */
    private final Object queueLock = new Object();
    private ArrayDeque<Integer> dayQueue = new ArrayDeque<>();
    private ArrayDeque<JsonSchedulerMaster.WriteStringBundle> writeQueue = new ArrayDeque<>();
    /**
     * Null means no request is in progress; day listeners use it as the scheduler index when a day
     * string does not parse.
     */
    private Integer currentScheduler;
    private JsonSchedulerMaster.WriteStringBundle currentWrite;
    /**
     * The sync listener stores the latest sync string under this lock and notifies; the worker
     * waits on it with timeouts so a missing reply never blocks it.
     */
    private final Object syncLock = new Object();
    /**
     * Set when this master writes a fresh claim; both latch waits and the unlock calls measure
     * elapsed time from it.
     */
    private long lockStartTime;
    /**
     * Ten random characters, exactly the width of the token field in the sync string, so a claim
     * read back can be recognised as this master's.
     */
    private String lockToken;
    /**
     * Created per request with one count per expected day string and awaited by the worker; unlock
     * sets it to null so late listener calls stop counting down.
     */
    private CountDownLatch latch;

    public JsonSchedulerMaster(JsonSchedulerMasterDeviceInfo info) {
        super(info);

        // Status is the sync device's status if that is not KNOWN, otherwise the status of the
        // first day device that is not KNOWN, otherwise KNOWN.
        this.state = new EmptyValue() {
            @Override
            public final Status getStatus() {
                if(JsonSchedulerMaster.this.syncDevice.getStringState().getStatus() != Status.KNOWN) {
                    return JsonSchedulerMaster.this.syncDevice.getStringState().getStatus();
                } else {
                    Iterator<StringDevice> iterator = JsonSchedulerMaster.this.days.iterator();

                    StringDevice day;
                    do {
                        if(!iterator.hasNext()) {
                            return Status.KNOWN;
                        }

                        day = iterator.next();
                    } while(day.getStringState().getStatus() == Status.KNOWN);

                    return day.getStringState().getStatus();
                }
            }
        };
        this.lockToken = RandomStringUtils.randomAlphanumeric(10);

        // One empty slave set per scheduler number 0 to 99, so lookups by index never meet a null.
        for(int i = 0; i < 100; ++i) {
            this.slavesByDay.add(new HashSet<>());
        }

        for(int i = 0; i < 8; ++i) {
            // Each day device reads and writes the binding configured for its day index, under the
            // master's controller.
            StringDeviceInfo dayInfo = new StringDeviceInfo(DayOfWeek.fromInt(i) + " Universal");
            dayInfo.setControllerId(info.getControllerId());
            dayInfo.getReadBinding().copyFrom(info.getBindingForDay(DayOfWeek.fromInt(i)));
            dayInfo.getWriteBinding().copyFrom(info.getBindingForDay(DayOfWeek.fromInt(i)));
            StringDevice dayDevice = new StringDevice(dayInfo);
            this.days.add(dayDevice);
            final int dayCopy = i;
            // Registered with StateUpdateMode.ALWAYS so every reply counts, even one identical to
            // the last value, which the latch needs.
            dayDevice.addListener(false, StateUpdateMode.ALWAYS, new StateListener() {
                int dayIndex = dayCopy;

                @Override
                public void stateUpdated() {
                    Log.info("SCHEDULER " + JsonSchedulerMaster.this.currentScheduler + ", DAY " + this.dayIndex + " UPDATED: " + dayDevice.getStringState().getValue());

                    try {
                        // A null bundle means the string did not parse; slaves then receive null
                        // and mark that day unknown.
                        StringBundle bundle = StringBundle.parse(dayDevice.getStringState().getValue());
                        int index;
                        synchronized(JsonSchedulerMaster.this.queueLock) {
                            if(bundle == null && JsonSchedulerMaster.this.currentScheduler == null) {
                                return;
                            }

                            // A parsed string names its own scheduler index; an unparsed one is
                            // attributed to the request in progress.
                            index = bundle != null?bundle.index:JsonSchedulerMaster.this.currentScheduler.intValue();
                            // Only replies for the scheduler being processed count down, so a late
                            // string from an earlier request does not end the current wait early.
                            if(JsonSchedulerMaster.this.latch != null && index == JsonSchedulerMaster.this.currentScheduler.intValue()) {
                                JsonSchedulerMaster.this.latch.countDown();
                            }
                        }

                        // The index comes from the string itself, so a value outside 0 to 99 makes
                        // get throw, which is caught and logged below.
                        Iterator<JsonSchedulerSlave> slaveIterator = JsonSchedulerMaster.this.slavesByDay.get(index).iterator();

                        while(slaveIterator.hasNext()) {
                            JsonSchedulerSlave slave = slaveIterator.next();
                            slave.updateDay(this.dayIndex, bundle);
                        }
                    } catch (Exception ex) {
                        Log.error("Countdown error", ex);
                    }

                }
            });
        }

        StringDeviceInfo syncInfo = new StringDeviceInfo("Synchronization String");
        syncInfo.setControllerId(info.getControllerId());
        syncInfo.getReadBinding().copyFrom(info.getSyncStringBinding());
        syncInfo.getWriteBinding().copyFrom(info.getSyncStringBinding());
        this.syncDevice = new StringDevice(syncInfo);
        // Stores each sync reply and wakes the worker waiting on syncLock; writing under the lock
        // keeps syncString consistent with the worker's null check.
        this.syncDevice.addListener(true, StateUpdateMode.ALWAYS, () -> {
            synchronized(this.syncLock) {
                this.syncString = this.syncDevice.getStringState().getValue();
                this.syncLock.notify();
            }
        });
        (new Thread(() -> {
            // Worker loop: each pass of nextRequest takes one request, acquires the sync lock,
            // performs the read or write and releases the lock.
            nextRequest:
            while(true) {
                // Take the next scheduler request; pending writes go first
                try {
                    boolean hasScheduler;
                    synchronized(this.queueLock) {
                        // Loops on wait to cover spurious wakeups; requestScheduler and
                        // requestWrite notify after enqueueing.
                        while(this.dayQueue.isEmpty() && this.writeQueue.isEmpty()) {
                            this.queueLock.wait();
                        }

                        JsonSchedulerMaster.WriteStringBundle write;
                        // Queued writes take priority over reads, and currentWrite stays null for
                        // a read so the later branch can tell them apart.
                        if((write = this.writeQueue.poll()) != null) {
                            this.currentScheduler = Integer.valueOf(write.scheduler);
                            this.currentWrite = write;
                        } else {
                            this.currentScheduler = this.dayQueue.poll();
                            this.currentWrite = null;
                        }

                        hasScheduler = this.currentScheduler != null;
                    }

                    // If no scheduler number was obtained, back off for a second and take the next
                    // request.
                    if(!hasScheduler) {
                        Log.error("Current Scheduler is null");
                        Thread.sleep(1000L);
                        continue;
                    }
                } catch (InterruptedException ex) {
                    Log.error("Taking fron queue interrupted", ex);

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }

                // Inner retry loop: when an exception is caught below, the same request is retried
                // after a one-second pause instead of being dropped.
                while(true) {
                    try {
                        while(true) {
                            int timeout;
                            // Acquire the lock on the sync string before touching the day strings
                            synchronized(this.syncLock) {
                                // Cleared before requesting a fresh value, so a null after the
                                // one-second wait means no reply arrived and the poll is simply
                                // repeated.
                                this.syncString = null;
                                this.syncDevice.sendState(true, false);
                                this.syncLock.wait(1000L);
                                if(this.syncString == null) {
                                    continue;
                                }

                                // Parse yields null for a string of the wrong length or with
                                // non-numeric fields; a null is treated like a free lock below.
                                SyncStringBundle sync = SyncStringBundle.parse(this.syncString);
                                if(this.syncDevice.getStringState().getStatus() != Status.KNOWN) {
                                    continue;
                                }

                                // Locked under another token: wait another second and poll again
                                // until that holder releases it.
                                if(sync != null && sync.locked && !sync.token.equals(this.lockToken)) {
                                    this.syncLock.wait(1000L);
                                    continue;
                                }

                                // The lock is free, so claim it with status 114, this token,
                                // timeout 15, type 0 and the current scheduler, then poll again to
                                // see whether the controller accepted the claim.
                                if(sync == null || !sync.locked) {
                                    (sync = new SyncStringBundle()).status = 114;
                                    sync.locked = true;
                                    sync.timeout = 15;
                                    sync.scheduler = this.currentScheduler.intValue();
                                    sync.token = this.lockToken;
                                    sync.type = 0;
                                    this.syncDevice.setState(sync.toSyncString());
                                    this.lockStartTime = System.currentTimeMillis();
                                    this.syncLock.wait(1000L);
                                    continue;
                                }

                                if(!sync.locked) {
                                    continue;
                                }

                                // Still locked by this token but for a different scheduler, as
                                // happens after a read skips unlock: retarget the held lock to the
                                // current scheduler, but only while the reported timeout is at
                                // least 5.
                                if(sync.scheduler != this.currentScheduler.intValue() && sync.timeout >= 5) {
                                    sync.status = 114;
                                    sync.locked = true;
                                    sync.scheduler = this.currentScheduler.intValue();
                                    sync.type = 0;
                                    this.syncDevice.setState(sync.toSyncString());
                                    this.syncLock.wait(1000L);
                                    continue;
                                }

                                // Status 69 aborts the request: every slave of this scheduler is
                                // marked unknown and the lock is released.
                                if(sync.status == 69) {
                                    Iterator<JsonSchedulerSlave> slaveIterator = this.slavesByDay.get(this.currentScheduler).iterator();

                                    while(slaveIterator.hasNext()) {
                                        JsonSchedulerSlave slave = slaveIterator.next();
                                        slave.setStatus(Status.UNKNOWN);
                                    }

                                    this.unlock(System.currentTimeMillis() - this.lockStartTime);
                                    continue nextRequest;
                                }

                                // Any status other than 82 means the grant has not arrived yet, so
                                // polling continues; only 82 leads to the transfer below.
                                if(sync.status != 82) {
                                    continue;
                                }

                                // The controller's remaining timeout in seconds, read from the
                                // granted string, bounds the latch waits below.
                                timeout = sync.timeout;
                            }

                            Log.info("WE HAVE LOCK and we have lock for " + (System.currentTimeMillis() - this.lockStartTime) + "ms");
                            if(this.currentWrite == null) {
                                // Read path: one count per day device; each day listener counts
                                // down when a string for this scheduler arrives.
                                this.latch = new CountDownLatch(8);
                                Iterator<StringDevice> dayIterator = this.days.iterator();

                                while(dayIterator.hasNext()) {
                                    StringDevice day = dayIterator.next();
                                    day.sendState(false, false);
                                }

                                long timerLength = System.currentTimeMillis() - this.lockStartTime;
                                // The wait is the granted timeout minus whole seconds already
                                // spent minus one; timeout 15 after 2300 ms gives 15 - 2 - 1 = 12
                                // seconds.
                                this.latch.await(timeout - timerLength / 1000L - 1L, TimeUnit.SECONDS);
                                timerLength = System.currentTimeMillis() - this.lockStartTime;
                                // If another read is queued and the whole read finished within a
                                // second of the claim, the lock is kept; the next request finds it
                                // held by this token for another scheduler and retargets it, and
                                // lockStartTime keeps counting from the first claim.
                                if(!this.dayQueue.isEmpty() && timerLength < 1000L) {
                                    continue nextRequest;
                                }

                                this.unlock(timerLength);
                                continue nextRequest;
                            }

                            // Write path: only as many days as both lists have; null entries in
                            // the write bundle are counted down at once so they do not hold the
                            // latch.
                            int count = Math.min(this.days.size(), this.currentWrite.days.size());
                            this.latch = new CountDownLatch(count);

                            for(int i = 0; i < count; ++i) {
                                if(this.currentWrite.days.get(i) != null) {
                                    this.days.get(i).setState(this.currentWrite.days.get(i));
                                } else {
                                    this.latch.countDown();
                                }
                            }

                            long timerLength = System.currentTimeMillis() - this.lockStartTime;
                            // Five seconds of margin instead of one leave time for the commit
                            // handshake; timeout 15 after 2300 ms waits 15 - 2 - 5 = 8 seconds.
                            this.latch.await(timeout - timerLength / 1000L - 5L, TimeUnit.SECONDS);
                            // If some days never came back, the write is abandoned; each slave's
                            // sendState queues a fresh read so the slaves show what the controller
                            // holds.
                            if(this.latch.getCount() != 0L) {
                                Log.error("Unable to save all scheduler days, remaining=" + this.latch.getCount());
                                Iterator<JsonSchedulerSlave> slaveIterator = this.slavesByDay.get(this.currentScheduler).iterator();

                                while(slaveIterator.hasNext()) {
                                    JsonSchedulerSlave slave = slaveIterator.next();
                                    slave.sendState(false, false);
                                }

                                this.unlock(System.currentTimeMillis() - this.lockStartTime);
                                continue nextRequest;
                            }

                            // Commit request: status 119 and type 1 under this token and
                            // scheduler, after which the controller's reply is polled.
                            SyncStringBundle sync = new SyncStringBundle();
                            sync.status = 119;
                            sync.locked = true;
                            sync.timeout = 15;
                            sync.scheduler = this.currentScheduler.intValue();
                            sync.token = this.lockToken;
                            sync.type = 1;
                            synchronized(this.syncLock) {
                                this.syncDevice.setState(sync.toSyncString());
                                // The first wait is five seconds to give the controller time to
                                // act on the commit before polling starts.
                                this.syncLock.wait(5000L);
                                boolean success = false;

                                while(true) {
                                    this.syncDevice.sendState(true, false);
                                    this.syncLock.wait(1000L);
                                    SyncStringBundle reply = SyncStringBundle.parse(this.syncString);
                                    // Polling ends on any reply that is not a known, locked string
                                    // with this token, this scheduler and status 87 or 119; a 119
                                    // reply means the commit is still pending, so polling goes on.
                                    if(this.syncDevice.getStringState().getStatus() != Status.KNOWN || reply == null || !reply.locked || !reply.token.equals(this.lockToken) || reply.scheduler != this.currentScheduler.intValue() || reply.status != 87 && reply.status != 119) {
                                        break;
                                    }

                                    if(reply.status == 87) {
                                        success = true;
                                        break;
                                    }
                                }

                                // A failed commit queues a fresh read for every slave, as a failed
                                // day write does, so their contents are refreshed from the
                                // controller.
                                if(!success) {
                                    Log.error("Error commiting scheduler");
                                    Iterator<JsonSchedulerSlave> slaveIterator = this.slavesByDay.get(this.currentScheduler).iterator();

                                    while(slaveIterator.hasNext()) {
                                        JsonSchedulerSlave slave = slaveIterator.next();
                                        slave.sendState(false, false);
                                    }
                                }

                                this.unlock(System.currentTimeMillis() - this.lockStartTime);
                                continue nextRequest;
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception leaves the current request in place; after a one-second
                        // pause the inner loop retries it from lock acquisition.
                        Log.error("SchedulerMaster main cycle exception", ex);

                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException waitEx) {
                            Log.error("SchedulerMaster main cycle wait exception", ex);
                        }
                    }
                }
            }
        }, "JsonSchedulerMaster Worker")).start();
    }

    public final boolean isControllable() {
        return false;
    }

    public static EmptyValue createKnownState() {
        EmptyValue value;
        (value = new EmptyValue()).setStatus(Status.KNOWN);
        return value;
    }

    /**
     * Clears the request state under queueLock first so day listeners stop counting down, then
     * writes the release string and waits up to a second for the reply; both locks are held in the
     * order syncLock then queueLock.
     */
    private void unlock(long timeOfLock) throws InterruptedException {
        synchronized(this.syncLock) {
            synchronized(this.queueLock) {
                this.currentScheduler = null;
                this.latch = null;
                this.currentWrite = null;
            }

            // Nineteen characters, the exact length that parse accepts, so the next poll reads it
            // as a valid sync string.
            this.syncDevice.setState("0000000000000000000");
            this.syncLock.wait(1000L);
        }
    }

    @Override
    public final void sendState(boolean force, boolean updateAll) {
    }

    /**
     * Queues a read unless the number is already being processed or queued; forceRefresh puts it
     * at the head, and for a number already queued it moves that entry to the head without
     * notifying.
     */
    public final void requestScheduler(int number, boolean forceRefresh) {
        synchronized(this.queueLock) {
            if((this.currentScheduler == null || number != this.currentScheduler.intValue()) && !this.dayQueue.contains(Integer.valueOf(number))) {
                if(forceRefresh) {
                    this.dayQueue.addFirst(Integer.valueOf(number));
                } else {
                    this.dayQueue.add(Integer.valueOf(number));
                }

                this.queueLock.notify();
            } else if(forceRefresh && this.dayQueue.remove(Integer.valueOf(number))) {
                this.dayQueue.addFirst(Integer.valueOf(number));
            }
        }

    }

    /**
     * A write replaces any queued read of the same scheduler and any queued write with the same
     * scheduler number (via equals), then goes to the tail of the write queue.
     */
    public final void requestWrite(JsonSchedulerMaster.WriteStringBundle bundle) {
        synchronized(this.queueLock) {
            this.dayQueue.remove(Integer.valueOf(bundle.scheduler));
            this.writeQueue.remove(bundle);
            this.writeQueue.add(bundle);
            this.queueLock.notify();
        }
    }

    /**
     * Numbers outside 0 to 99, including a slave position of -1, are ignored, so such slaves never
     * receive day updates.
     */
    final void registerSlave(int schedulerNumber, JsonSchedulerSlave slave) {
        if(schedulerNumber >= 0 && schedulerNumber <= 99) {
            this.slavesByDay.get(schedulerNumber).add(slave);
        }
    }

    public final String getTitle(Object object) {
        return null;
    }

    @Override
    public final Value getState() {
        return createKnownState();
    }

    /**
     * A pending write of one scheduler: its number, -1 by default, and the formatted day strings
     * in day order, where a null entry skips that day.
     */
    static class WriteStringBundle {
        int scheduler;
        List<String> days;

        WriteStringBundle() {
            this.scheduler = -1;
            this.days = new ArrayList<>(8);
        }

        @Override
        public boolean equals(Object other) {
            if(other == null) {
                return false;
            } else {
                // Equal to another bundle with the same scheduler number, or to an Integer with
                // that number, which lets queue removal match either form.
                return other instanceof JsonSchedulerMaster.WriteStringBundle && this.scheduler == ((JsonSchedulerMaster.WriteStringBundle)other).scheduler?true:(other instanceof Integer && other.equals(Integer.valueOf(this.scheduler))?true:false);
            }
        }
    }

    // Sync string layout: locked flag (1), type (2), token (10), scheduler (2), timeout (3), status (1)
    static class SyncStringBundle {
        boolean locked;
        int type;
        String token;
        int scheduler;
        int timeout;
        char status;

        SyncStringBundle() {
        }

        /**
         * Fixed positions over exactly 19 characters: locked flag at 0, type 1 to 3, token 3 to
         * 13, scheduler 13 to 15, timeout 15 to 18, status at 18; a wrong length or a non-numeric
         * field returns null.
         */
        public static JsonSchedulerMaster.SyncStringBundle parse(String syncString) {
            try {
                if(syncString != null && syncString.length() == 19) {
                    String typeS = syncString.substring(1, 3);
                    String schedulerS = syncString.substring(13, 15);
                    String timeoutS = syncString.substring(15, 18);
                    JsonSchedulerMaster.SyncStringBundle s = new JsonSchedulerMaster.SyncStringBundle();
                    s.locked = syncString.charAt(0) == 49;
                    s.type = Integer.parseInt(typeS);
                    s.token = syncString.substring(3, 13);
                    s.scheduler = Integer.parseInt(schedulerS);
                    s.timeout = Integer.parseInt(timeoutS);
                    s.status = syncString.charAt(18);
                    return s;
                } else {
                    return null;
                }
            } catch (Exception ex) {
                Log.error("Error parsing SyncString", ex);
                return null;
            }
        }

        /**
         * Builds the layout parse reads; e.g. locked, type 0, a 10-character token, scheduler 7
         * and timeout 15 give 1 + 2 + 10 + 2 + 3 + 1 = 19 characters, while a scheduler over 99 or
         * a token of another length changes the length and yields null.
         */
        public final String toSyncString() {
            String s = this.locked?"1":"0";
            s = s + String.format(Locale.US, "%02d", new Object[]{Integer.valueOf(this.type)});
            s += this.token;
            s = s + String.format(Locale.US, "%02d", new Object[]{Integer.valueOf(this.scheduler)});
            s = s + String.format(Locale.US, "%03d", new Object[]{Integer.valueOf(this.timeout)});
            s += this.status;
            if(s.length() != 19) {
                Log.error("Error building SyncString");
                return null;
            } else {
                return s;
            }
        }
    }
}
