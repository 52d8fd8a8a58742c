/*
 * Holds cloud resources in a copy-on-write list whose public version field, 2 by default, is
 * serialized along with the elements.
 */
package eu.ixmero.resourcemanagment;

import eu.ixmero.cloudaccess.api2.CloudResource;

import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceList extends CopyOnWriteArrayList<CloudResource>
{
	private static final long serialVersionUID = -2558883009685842405L;
	
	public int version = 2;
	
	
	/**
	 * Default constructor
	 */
	public ResourceList()
	{
		super();
	}
}
