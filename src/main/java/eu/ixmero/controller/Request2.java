package eu.ixmero.controller;

import eu.ixmero.generic.ParamCallable;
import eu.ixmero.utils.Log;

import org.apache.commons.lang3.math.NumberUtils;

import java.net.URLEncoder;

/**
 * Ordered by size(), which returns priority. Copies made by clone are shallow, so a copy shares
 * the lock object, the callback and the result reference with its original.
 */
public abstract class Request2<T> implements Sized, Cloneable, Comparable {
	
    //Special requests, e.g. the dummy request
    private boolean special = false;
	
	//priorities
	protected int priority; 	
	
	private final Object lock = new Object();
	private boolean isDone = false;
	
	//there has to be specific result, which is deteminated by the request type
	protected T result = null;
	
	//optional callback function
	private ParamCallable<Void,T> callback = null;	

	//typed shallow copy of this request
	public final Request2<T> copy() {
		try {
			// Object.clone copies field references, so the copy's deliverResult calls notifyAll on
			// the same lock object as the original's.
			return (Request2<T>) super.clone();
		}
		catch (CloneNotSupportedException e) {
			Log.error(e);
			// Callers of copy() and clone() get null when cloning fails.
			return null;
		}
	}

	protected Request2() {
	}

	/* Kind of request
	 * Every request should say what kind it is 
	 */
	public abstract int getKind();
	
	/*
	 * Priority of the request, used for ordering.
	 */
	public int size() {
		return priority;
	}

	/*
	 * Special request
	 *  - used for dummy requests
	 */
	public final boolean isSpecial() {
		return special;
	}

	public final void setSpecial(boolean special) {
		this.special = special;
	}
	
	/* Request
	 * All Requests should be able to come up with some description 
	 * of the action.
	 */
	public abstract String getParameters();
	
	/* Encoded Parameters 
	 * UTF-8-encodes the parameters; on failure the 
	 * unencoded parameters are returned.
	 */
	public String getEncodedParameters() {
		String data = getParameters();
		try {
			if (data != null) {
				// URLEncoder turns spaces into '+'. This changes them back to spaces. A literal
				// '+' was already encoded as %2B, so it is kept, e.g. "a b+c" -> "a+b%2Bc" -> "a
				// b%2Bc".
				data = URLEncoder.encode(data,"UTF-8").replace('+',' ');
			}
		}
		catch (Exception e) {
			Log.warn(e);						
		}
		return data;		
	}

	/*
	 * Result
	 * This method handles the thread synchronization and notifies any threads 
	 * waiting for the result.
	 */
	public final void deliverResult(T result) {
		this.result = result;		
		// isDone is set and notifyAll is called under the lock, so a waiter that has just found
		// isDone false cannot miss the wakeup.
		synchronized (lock) {
			isDone = true;
			lock.notifyAll();
		}
		// The callback runs on the delivering thread after waiters are released. Its exceptions
		// are logged and not rethrown.
		if (callback != null) {
			try {
				callback.call(result);
			}
			catch (Exception e) {
				Log.error("Couldn't deliver result: \n" + result, e);
			}
		}
	}
	
	/* Block until the result is in 
	 */
	public final T awaitResult() {
		synchronized (lock) {
			try {
				// Returns at once if the result was delivered before this call.
				while (!isDone) {
					lock.wait();
				}
				return result;			
			}
			catch (InterruptedException e) {
				Log.error("Interrupted", e);
				// A null return may mean an interruption or a delivered null result.
				return null;
			}
		}		
	}

	/*
	 * Callback
	 * Add an optional callback function 
	 */
	public final void setCallback(ParamCallable<Void,T> callback) {
		this.callback = callback;		
	}
	
	public final ParamCallable<Void,T> getCallback() {
		return callback;		
	}	

	/*
	 * Helper for the request type 
	 */
	public static final class RequestType {
		public final static int DUMMY = 1;
		public final static int READ = 2;
		public final static int READ_TREND = 3;
		public final static int WRITE = 4;		
	}

	@Override
	public Object clone() {
		return copy();
	}

	/** Comparison by priority. */
	@Override
	public int compareTo(Object o) {
		Request2 x = (Request2) o;
		// Ascending by priority: a lower value sorts first. A non-Request2 argument throws
		// ClassCastException.
		return NumberUtils.compare(this.size(), x.size());
	}
}
