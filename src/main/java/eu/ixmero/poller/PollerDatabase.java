package eu.ixmero.poller;

import eu.ixmero.config.ConfigUtils;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.cloud.CloudController;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.hardware.alarm.AlarmManagerDevice;
import eu.ixmero.devices.hardware.scheduler.JsonSchedulerMaster;
import eu.ixmero.devices.hardware.scheduler.JsonSchedulerSlave;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.SystemInfo;
import eu.ixmero.poller.Poller.PollStatus;
import eu.ixmero.state.Status;
import eu.ixmero.trends.TrendsDevice;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;

/**
 * Static registry of pollers keyed by controller UID. The concurrent map lets pollers be added,
 * removed and iterated from different threads without extra locking.
 */
public final class PollerDatabase {
	/**
	 * Database of all pollers
	 */
	private static Map<String, Poller> pollers = new ConcurrentHashMap<String, Poller>();
	/**
	 * Progress of current polling operation
	 */
	private static Double progress;
	
	/**
	 * Creates pollers for all controllers. If poller already exists, it is not added.
	 */
	public static void createPollers(){
		Log.info("Building pollers for ControllerDatabase");
		
		// Only DelegatingController and CloudController get a poller; any other enabled controller
		// is skipped. Repeated calls are harmless because registered UIDs keep their existing
		// poller.
		for(Controller c : ControllerRegistry.getControllers()){
			if (!c.isEnabled())
				continue;
			
			Log.info("Creating poller for controller "+c.getInfo().getName()+" "+c.hashCode());
			
			if(c == null){
				continue;
			}
			
			if(pollers.containsKey(c.getInfo().getUid())){
				Log.info("Poller already created: "+c.getInfo().getUid());
				continue;
			} 
			
			Poller p = null;
			if(c instanceof DelegatingController){
				DelegatingController dc = (DelegatingController)c;
				p = new ClimatixPoller(dc);
				pollers.put(c.getInfo().getUid(), p);
			} else if(c instanceof CloudController){
				CloudController cc = (CloudController)c;
				p = new ControllerPoller(cc);
				pollers.put(c.getInfo().getUid(), p);
			} 
		}
	}
	
	/**
	 * Removes a poller if it exists and pauses it.
	 * @param uid Poller's UID
	 */
	public static void removePoller(final String uid){
		if(uid == null) {
			Log.warn("Removing null poller");
			return;
		}
		
		// remove() returns the previous entry, so pause() is only called when the UID was actually
		// registered.
		final Poller p = pollers.remove(uid);
		
		if(p != null){
			p.pause();
		}
	}
	
	/**
	 * Clears PollerDatabase by removing all pollers.
	 */
	public static void clearPollers(){
		Log.info("Clearing PollerDatabase, count "+pollers.size());
		// Removed pollers are not paused here; call stopPollers() first if they must stop.
		pollers.clear();
	}
	
	/**
	 * Starts polling all controllers' values.
	 */
	public static void startPollers(){
		Log.info("Starting all pollers, count "+pollers.size());
		for(Poller p : pollers.values()){
			p.start();
		}
	}
	
	/**
	 * Stops polling all controllers' values.
	 */
	public static void stopPollers(){
		Log.info("Stopping all pollers, count "+pollers.size());
		for(Poller p : pollers.values()){
			p.pause();
		}
	}
	
	/**
	 * Calls stop() on every poller.
	 */
	public static void pollAll(){
		// Unlike stopPollers(), which pauses, this calls stop() on each poller.
		for(Poller p : pollers.values()){
			p.stop();
		}
	}
	
	/**
	 * Sets the current poller status to all pollers at once.
	 * 
	 * @param state New pollers status
	 */
	private static void setAllState(final Poller.PollStatus state){
		for(Poller p : pollers.values()){
			p.addListener(state);
		}
	}
	
	/**
	 * Returns unmodifiable collection of registered Pollers.
	 */
	public static Collection<Poller> getPollers(){
		// Live read-only view: it reflects later additions and removals, but callers cannot change
		// the map through it.
		return Collections.unmodifiableCollection(pollers.values());
	}
	
	/**
	 * Returns poller with uid from poller database.
	 * 
	 * @param uid Poller's UID
	 * @return Returns null if poller is not registered, null poller or not found.
	 */
	public static Poller getPoller(final String uid){
		if(uid == null){
			Log.warn("Poller null not found in PollerDatabase");
			return null;
		}
		
		final Poller p = pollers.get(uid);
		if(p == null)
			Log.warn("Poller "+uid+" not found in PollerDatabase");
		
		return p;
	}
	
	/**
	 * Gets polling progress
	 * 
	 * @return Polling progress, null if not polling
	 */
	public static Double getProgress(){
		// Null when no progress thread is running. Otherwise it is the fraction of work done, e.g.
		// 30 of 120 queued requests finished gives 0.25.
		return progress;
	}
	
	/**
	 * Polls and disables devices, that are not valid.
	 * @param uid UID whose stored disabled items are used
	 * @param root Group whose marked devices are disabled
	 * @return True if all requirements has been met.
	 * @throws InterruptedException If there is no house
	 */
	public static boolean disableDevices(final String uid, final DeviceGroup root) throws InterruptedException {
		// The trace flag is switched on for the whole run; the finally block always resets it,
		// together with the poller status and progress, even on early return or exception.
		GlobalContext.trace = true;
		Set<String> disabled = null;
		try {
			Log.info("Disabling devices");
			
			if(uid == null)
				return false;
			// A stored set for this uid skips the whole polling pass and is applied directly.
			disabled = ConfigUtils.getDisabledTopologyItems(uid);
		
			if(disabled == null){
				// Check the list of existing devices
		    	if(GlobalContext.rootGroup == null)
		    		throw new InterruptedException("No house, cancelled");
		    	
				List<Device<?>> devices = IterableUtils.toList(GlobalContext.rootGroup.getDevices());

				// Refresh cached state of devices
				for(Device d : devices){
					if(d.isInitialVisible())
						d.setConnectionState(Status.NONE);
				}

				CollectionUtils.filter(devices, (device) -> 
						device != null
						&& device.getController() != null && device.getController().isEnabled()
						&& !(device.getDeviceInfo() instanceof SystemInfo) // Skip system devices
						&& !(device instanceof AlarmManagerDevice) // Skip alarms devices
						&& !(device instanceof TrendsDevice) // Skip trends device
						&& device.isInitialVisible() // Skip hidden devices
						&& !(device.getController() instanceof CloudController) // Skip cloud devices
						&& !(device instanceof JsonSchedulerMaster) // Skip JsonSchedulerMaster
						&& !(device instanceof JsonSchedulerSlave) // Skip JsonSchedulerSlave
				);

				Log.info("Refreshing devices: "+devices.size());
				
				// Re-poll invalid devices
				for(Device d : devices) {
					Status state = d.getState().getStatus();
					
					// UNKNOWN is re-polled here but is not treated as a failure after polling.
					// Such devices end up marked disabled instead.
					if(state == Status.NO_CONNECTION || state == Status.NONE 
							|| state == Status.UNAUTHORIZED
							|| state == Status.UNKNOWN) {
						d.sendState(false, true);
					}
				}
				
				// Create listener thread, that shows progress to user
				Thread progressDaemon = null;
				
				// Amount of work to do
				final int initialSize = ControllerRegistry.getTotalQueueSize();
			
				// With an empty queue no progress thread starts, and progress stays null.
				if(initialSize > 0){
					progressDaemon = new Thread(() -> {
						int last = 0;
						while(!Thread.currentThread().isInterrupted()){
							// Get current queue size and compute done operations
							final int s = ControllerRegistry.getTotalQueueSize();
							// Done work is the net shrink of the queue. Requests added meanwhile
							// can lower it, so progress only moves when done exceeds the last
							// value. Example: 120 initially, 90 left, gives 30/120.
							final int done = initialSize - s;
							
							// Calculate new progress
							if(done > last){
								last = done;
								
								// Set progress
								progress = (double)last/(double)initialSize;
							}
						
							// Sleep for a while
							try {
								Thread.sleep(200);
							} catch (InterruptedException e){
								// Restoring the interrupt flag ends the loop, after which progress
								// is reset to null.
								Thread.currentThread().interrupt();
							}
						}
						// Reset progress
						progress = null;
					}, "Progress bar updater");
					
					progressDaemon.start();
				}
				
				// Sends ten rounds of dummy requests to every registered controller. The progress
				// thread is interrupted as soon as the last round returns.
				for(int i=0; i < 10; i++){
					for(Controller con : ControllerRegistry.getControllers()){
						con.sendDummyRequest();
					}
				}

				if (progressDaemon != null)
					progressDaemon.interrupt();

				Log.info("Polling finished");
				
		    	// rootGroup is checked again because it may have been cleared while polling.
		    	if(GlobalContext.rootGroup == null)
		    		throw new InterruptedException("No house, cancelled");
				
				// Continue only if all devices are OK
				for(Device d : devices) {
					Status state = d.getState().getStatus();
					
					// Any device still in one of these states aborts with false before anything is
					// stored, so the next call polls again.
					if(state == Status.NO_CONNECTION || state == Status.NONE 
							|| state == Status.UNAUTHORIZED){
						Log.warn("Device "+d+" connection problem");
						return false;
					}
				}

				disabled = new HashSet<String>();
				Log.info("Marking invalid devices");
				
				// Mark visible devices without a known state
				for(Device device : GlobalContext.rootGroup.getDevices()) {
					// Handle disabled device
					if(device.isInitialVisible()){
						// A visible device with a null or not-known state is recorded by its uid.
						// Some Value subclasses count a KNOWN status with a null value as known.
						if(device.getState() == null || !device.getState().isKnown()){
							Log.info("Marking device disabled "+device.getDeviceInfo().toString()+" "+device.getUid());
							disabled.add(device.getUid());
						}
					}
				}
				
				// Store marked devices for this uid
				if(uid != null){
					final String encodedUid = IdCodes.normalizeId(uid);
					// The key is "disabled-topology-items-" plus the encoded uid. apply() persists
					// the set without blocking this thread.
					GlobalContext.application.edit().putStringSet("disabled-topology-items-"+encodedUid, disabled).apply();
				}
			}
			
			Log.info("Disabling stored invalid devices and empty groups");
			// Disable marked (disabled and invalid devices)
			for(Device device : root.getDevices()) {
				// Marks are collected from GlobalContext.rootGroup but applied to root, matched
				// only by uid.
				if(disabled.contains(device.getUid())) {
					device.hide(false);
				} 
			}
		} finally {
			// Leaves every poller in NONE on every exit path.
			setAllState(PollStatus.NONE);
			GlobalContext.trace = false;
			progress = null;
		}
		
		return true;
	}
	
	/**
	 * Gets whether at least one poller ended with connection problem.
	 */
	public static boolean hasConnectionProblem() {
		// Returns on the first match; the order of pollers follows map iteration and is not
		// defined.
		for(Poller p : getPollers()) {
			if(p.getStatus() == PollStatus.CONNECTION_PROBLEM)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Gets whether at least one poller ended with licensing problem.
	 */
	public static boolean hasLicensingProblem() {
		for(Poller p : getPollers()) {
			if(p.getStatus() == PollStatus.LICENSING_PROBLEM)
				return true;
		}
		
		return false;
	}
}
