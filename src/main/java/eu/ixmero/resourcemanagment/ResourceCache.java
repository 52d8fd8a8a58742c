package eu.ixmero.resourcemanagment;

import eu.ixmero.cloudaccess.api2.CloudResource;
import eu.ixmero.cloudaccess.api2.CloudResourceStatus;
import eu.ixmero.cloudaccess.api2.Resources;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.GzipSerializationUtils;
import eu.ixmero.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 * <code>ResourceCache</code>
 * </p>
 * 
 * Cache for resources.
 * 
 */
public final class ResourceCache
{
	private final Object lock = new Object();
	
	/**
	 * Cache location on FS
	 */
	private volatile File cacheDir;
	

	/**
	 * Root directory for resources
	 */
	private File rootDir;
	
	/**
	 * Resource list file
	 */
	private volatile File listFile;
	
	/**
	 * Size of list
	 */
	volatile Integer size = null;
	
	/**
	 * List of resources
	 */
	private volatile ResourceList resources = new ResourceList();
	
	/**
	 * Byte data map
	 */
	private volatile Map<String, byte[]> dataCache = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Keep data in memory?
	 */
	private static final boolean keepInMemory = GlobalContext.isApp();

	
	/**
	 * Auth token
	 */
	private String token;
	
	
	
	
	/**
	 * <p>
	 * <code>CacheState</code>
	 * </p>
	 * 
	 * Current cache state
	 * 
	 */
	public final static class CacheState
	{
		public final static int  EMPTY        = 1, 
				                 READY        = EMPTY + 1, 
				                 SYNCING      = READY + 1, 
				                 FAILED       = SYNCING + 1, 
				                 STOPPED       = FAILED + 1;
		
		private final static int[] VALUES = new int[]{ EMPTY, READY, SYNCING, FAILED, STOPPED };
	}
	
	/**
	 * Observers
	 */
	private final transient Set<Object> observers = new CopyOnWriteArraySet<>();
	
	/**
	 * Async observers
	 */
	private final transient Set<Object> syncObservers = new CopyOnWriteArraySet<>();
	
	/**
	 * Current cache state
	 */
	private int state = CacheState.EMPTY;
	
	private static Map<String, ResourceCache> instances;
	
	/**
	 * Serial cache writter
	 */
	private ExecutorService writer = Executors.newFixedThreadPool(1, Thread::new);
	
	private ExecutorService downloadPool = Executors.newFixedThreadPool(4, Thread::new);

	//	------------------------------------------------------------------------------------------------------	CONSTRUCTION
	
	public static ResourceCache getDefault()
	{
		return getInstance(new File(GlobalContext.getInstanceId()), GlobalContext.version);
	}
	
	public synchronized static ResourceCache getInstance(File rootDir, String token)
	{
		if (token == null || token.isEmpty()) return null;
		
		rootDir = new File(rootDir,"resources");
		
		ResourceCache instance;
		
		if (instances == null) instances = new HashMap<>();
		
		if ((instance = instances.get(new File(rootDir, token).getAbsolutePath())) == null)
		{
			if (!rootDir.exists()) rootDir.mkdir();
			instance = new ResourceCache(rootDir, token);
			instances.put(new File(rootDir, token).getAbsolutePath(), instance);
		}
		
		return instance;
	}
	
	
	/**
	 * Default constructor
	 * @param rootDir root directory for resources
	 * @param token user auth token
	 */
	private ResourceCache(File rootDir, String token)
	{
		super();

		if (!rootDir.isDirectory()) rootDir.delete();
		if (!rootDir.exists()) rootDir.mkdir();
		
		this.rootDir = rootDir;
		
		setToken(token);
	}

	
	/**
	 * Set auth token behavior (cache instance is held for this token)
	 * @param token
	 */
	private synchronized void setToken(String token)
	{
		if (token == null)
		{
			this.token = token;
			cacheDir = new File(".");
			dataCache.clear();
			resources.clear();
			state = CacheState.EMPTY;
		}
		else
		{
			this.token = token;
			cacheDir   = new File(rootDir, token);
			
			if (!cacheDir.isDirectory()) cacheDir.delete();
			if (!cacheDir.exists()) cacheDir.mkdir();
			loadList();
		}
		
		notifyObservers();
	}
	
	
	
	//	------------------------------------------------------------------------------------------------------	FILE OPERATION
	
	/**
	 * Save list on disk
	 */
	private synchronized void saveList()
	{
		if (resources == null) resources = new ResourceList();

		if (listFile != null && listFile.exists() && listFile.isDirectory()) listFile.delete();
		
		//	Move data to disk
		for (CloudResource resource : resources)
		{
			CloudResource current;
			
			if ((current = resource).getData() != null)
			{
				writeFile(current.getId(), current.getData());
				current.clearData();
			}
		}

		if (listFile != null) GzipSerializationUtils.writeObjectToFile(listFile.getAbsolutePath(), resources);
	}
	
	/**
	 * Load list from disk
	 */
	private synchronized void loadList()
	{
		if (token == null) return;
		
		listFile = new File(cacheDir, token + "-resources.list");

		if (listFile != null && listFile.exists() && listFile.isDirectory()) listFile.delete();
			
		if (!listFile.exists())
		{
			try
			{
				listFile.createNewFile();
				resources = new ResourceList();
				saveList();
				return;
			}
			catch (IOException e)
			{
				Log.error("Can't create new resource list file", e);
				state = CacheState.EMPTY;
			}
		}
		
		resources = GzipSerializationUtils.readObjectFromFile(listFile.getAbsolutePath(), resources.getClass());
		
		if (resources == null) saveList(); // Create empty list
		
		if (resources.version != 2)
		{
			Log.info("ResourceCache is going to upgrade. Flushing.");
			resources = new ResourceList();
			saveList();
		}
		
		removeMissingResources();
		
		state = CacheState.READY;
		notifyObservers();
	}

	/**
	 * Remove resources with not existing data
	 */
	private synchronized void removeMissingResources()
	{
		ResourceList toRemove  = new ResourceList();
		
		boolean changes = false;
				
		for (CloudResource resource : resources)
		{
			File file;
			
			if (!(file = new File(cacheDir, resource.getId())).exists()) //	Resource can be deleted? Something wrong...
			{
				Log.info(new StringBuilder("Resource data not found. Deleting resource ").append(resource.getId()).append(" from list").toString());
				
				dataCache.remove(resource.getId());
				
				changes = true;
			}
			else toRemove.add(resource);
		}
		
		if (changes) 
		{
			resources = toRemove;
			saveList();
		}
	}
	
	//	===================	RESOURCE OPERATION	===========================
	
	/**
	 * Get resource by resource SDK ID
	 * 
	 * @param id SDK id
	 * @return resource
	 */
	public final CloudResource findResource(String id)
	{
		if (token == null)
		{
			Log.error("ResourceCache token is null");
			return null;
		}
		
		if (id == null) return null;
		
		if (resources == null)
		{
			Log.error("ResourceList is null");
			
			return null;
		}
		
		CloudResource res;
		
		return (res = CollectionUtils.find(resources, res_i -> res_i.toString().equals(id))) != null ? res : null;
	}
	
	/**
	 * Find resource by our ID
	 * @param id
	 * @return resource
	 */
	private CloudResource findById(String id)
	{
		if (token == null)
		{
			Log.error("ResourceCache token is null");
			return null;
		}
		
		if (resources == null)
		{
			Log.error("ResourceList is null");
			return null;
		}
		
		for (CloudResource res : resources)
		{
			CloudResource res_i;
			
			if ((res_i = res).getId().equals(id)) return res_i;
		}
		
		return null;
	}
	
	/**
	 * Add resource to cache
	 * @param resource
	 * @return Is resource successfully added?
	 */
	private synchronized boolean addResource(CloudResource resource, boolean load)
	{
		if (token == null)
		{
			Log.error("ResourceCache token is null");
			return false;
		}
		
		if (resource == null)
		{
			Log.error("CloudResource is null");
			return false;
		}
		
		if (resource.getId() == null           ||
		    resource.getData() == null         ||
		    resource.getName() == null         ||
		    resource.getPath() == null         ||
		    resource.getType() == null         ||
		    resource.getModified() == null      ||
		    resource.getName().isEmpty()       ||
		    resource.getId().isEmpty())
		{
			Log.error("CloudResource is incomplete");
			return false;
		}
		
		removeResource(resource.getId()); // Clean previous
		
		byte[] data = resource.getData();
		resource.clearData();
		
		if (writeFile(resource.getId(), data))
		{
			resources.add(resource);
			return true;
		}
		else return false;
	}
	
	/**
	 * Remove resource by SDK id
	 * @param id
	 * @return Is resource removed?
	 */
	private synchronized boolean removeResource(String id)
	{
		if (token == null)
		{
			Log.error("ResourceCache token is null");
			return false;
		}
		
		if (id == null)
		{
			Log.error("Resource ID is null");
			return false;
		}
		
		CloudResource resource;
		
		if ((resource = findById(id)) != null)
		{
			resources.remove(resource);
			dataCache.remove(id);
			deleteFile(id);
			saveList();
			return true;
		}
		
		return false;
	}
	
	
	
	
	//	===================	FILE OPERATION	===============================
	
	/**
	 * Write resource data into file
	 * 
	 * @param resourceId
	 * @param array
	 * @return Is resource data writed?
	 */
	private synchronized boolean writeFile(String resourceId, byte[] array)
	{
		if (token == null) return false;
		
		if (resourceId == null || array == null || resourceId.isEmpty()) return false;
		
		File there = new File(cacheDir, resourceId);
					
		try
		{
			if (there.isDirectory()) there.delete();
				
			FileOutputStream stream = new FileOutputStream(there);
			
			try
			{
				stream.write(array);
			}
			finally
			{
				stream.close();
			}
			
				
			if (keepInMemory) dataCache.put(resourceId, array);
				
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	

	/**
	 * Get data of resource
	 * @param resourceId
	 * @param addToCache
	 * @return resource data or null
	 */
	public final byte[] getResourceData(String resourceId, boolean addToCache)
	{
		if (token == null) return null;
		
		if (resourceId == null || resourceId.isEmpty()) return null;
		
		byte[] data;
		if ((data = dataCache.get(resourceId)) != null) return data;
		else
		{
			File there = new File(cacheDir, resourceId);
				
			try
			{
				data = org.apache.commons.io.FileUtils.readFileToByteArray(there);
				
				if (addToCache && keepInMemory) dataCache.put(resourceId, data);
	
				return data;
			}
			catch (IOException e)
			{
				Log.warn(new StringBuilder("Resource ").append(resourceId).append(" not in cache").toString());
			}

			return null;
		}
	}
	
	/**
	 * Get resource path
	 * @param resourceId
	 * @return absolute path of resource data file
	 */
	public final String getResourcePath(String resourceId)
	{
		return new File(cacheDir, resourceId).getAbsolutePath();
	}
	
	/**
	 * Delete resource file
	 * @param resourceId
	 */
	private synchronized void deleteFile(String resourceId)
	{
		if (token == null) return;
		
		File there;
		if ((there = new File(cacheDir, resourceId)).exists()) there.delete();
	}
	
	
	
	//	===================	NETWORK OPERATION	===============================
	
	public final List<CloudResource> getDifferential(List<CloudResource> remote)
	{
		if (token == null) return null;
		
		if (remote == null) return null;

		long start = System.currentTimeMillis();
		
		final List<CloudResource> locallyMissingList   = new ArrayList<>();
		final List<CloudResource> locallyPresentList   = new ArrayList<>();
		List<String> remoteAdditionalIdsList = new ArrayList<>();
		boolean remoteHasNothingNew;
		
		synchronized (lock) {
			synchronized (this) {
				for (CloudResource res : remote) {
					CloudResource local;
				
					if ((local = findById(res.getId())) != null
							&& local.getModified().equals(res.getModified())
							&& local.toString().equals(res.toString())) {
						//	Local resource is up to date
						locallyPresentList.add(local);
					} else //	Local resource is not present or is out of date
						remoteAdditionalIdsList.add(res.getId());
				}
			}
			
			List<Future> futures = new ArrayList<>();
			
			for (final String id : remoteAdditionalIdsList) {
				futures.add(downloadPool.submit(() -> {
					CloudResourceStatus cloudR;
					
					if ((cloudR = Resources.getResource(token, id, true)) != null && cloudR.isSuccess())
						synchronized (locallyMissingList) {
							locallyMissingList.add(cloudR.getResource());
						}
					else
						Log.warn(new StringBuilder("Couldn't download resource with id ").append(id).toString());
				}));
			}
			
			for (Future future : futures) {
				try {
					future.get();
				} catch (Exception e) {
					Log.warn("Resource sync exception", e);
				}
			}
			
			synchronized (this) {
				remoteHasNothingNew = resources.size() == locallyPresentList.size() && locallyMissingList.isEmpty();
			}
		}
		
		if (remoteHasNothingNew) return null; //	Local cache seems to be OK.
		
		Log.info(new StringBuilder("Differential list in ").append(System.currentTimeMillis() - start).append("").toString());
		
		locallyPresentList.addAll(locallyMissingList);

		return locallyPresentList;
	}
	
	/**
	 * Update cache - removed not needed resources and add / replace new resources
	 * @param remote resource list
	 */
	public final synchronized void updateResources(List<CloudResource> remote)
	{
		if (token == null) return;
		
		if (remote == null) return;

		state = CacheState.SYNCING;
		notifyObservers();

		boolean updated = false;

		//	First, find deleted resources and remove them
		
		List<CloudResource> removeResources = new ArrayList<>();
		
		for (CloudResource res_cached : resources)
		{
			boolean found = false;
			
			for (CloudResource res_new : remote)
			{
				CloudResource res_new_i;
				
				if ((res_new_i = res_new) == null)
				{
					Log.warn("Null resource");
					continue;
				}
				
				if (res_cached.getId().equals(res_new_i.getId())) //	Resource still exist
				{
					found = true;
					
					break;
				}
			}
			
			if (!found) removeResources.add(res_cached); //	Not found resource to be deleted
		}
		
		for (CloudResource res : removeResources)
		{
			removeResource(res != null ? res.getId() : null);
			updated = true;
		}
		
		//	Then add new resources and update properties on existing ones
		
		for (CloudResource res : remote)
		{
			CloudResource res_i;
			
			if ((res_i = res) == null)
			{
				Log.warn("Null resource");
				continue;
			}
			
			if (res_i.getData() != null) // Reload it
			{
				removeResource(res_i.getId());
				addResource(res_i, false);
			}
			else // Keep the stuff!
			{
				CloudResource cache_res;
				
				cache_res = findById(res_i.getId());
				
				if (cache_res == null) continue; //	Neither cached nor sent with data
				
				cache_res.setPath(res_i.getPath());
				cache_res.setName(res_i.getName());
				cache_res.setExtension(res_i.getExtension());
				cache_res.setCreated(res_i.getCreated());
				cache_res.setModified(res_i.getModified());
				cache_res.setType(res_i.getType());
			}
			
			updated = true;
		}
		
		saveList();
		
		size = resources.size();
		
		if (remote.size() == resources.size()) state = CacheState.READY;
		else state = CacheState.EMPTY; //	Not complete - some error
		
		notifyObservers();
		
		if (updated) notifySyncObservers();
	}
	
	
	//	===================	CACHE CONTROL OPERATION	=======================
	
	/**
	 * Clear all resources from memory and file system
	 */
	public final synchronized void clear()
	{
		if (token == null) return;
				
		for (final CloudResource res : Collections.unmodifiableList(new ArrayList<CloudResource>(resources)))
		{
			CloudResource res_i;
			
			if ((res_i = res) != null) deleteFile(res_i.getId());
		}
		
		resources = new ResourceList();
		
		size = null;
		
		saveList();
		notifyObservers();
	}

	//	------------------------------------------------------------------------------------------------------	OBSERVERS

	
	/**
	 * Notify all observers that data has been changed
	 */
	private void notifyObservers()
	{
			for (Object observer : observers)
			{
				
			}
	}
	
	/**
	 * Notify only async listeners (when something has changed)
	 */
	private void notifySyncObservers()
	{
			for (Object observer : syncObservers)
			{
				
			}
	}
	
}
