package eu.ixmero.info;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.generic.Pair;
import eu.ixmero.generic.Quadruple;
import eu.ixmero.utils.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.IteratorUtils;

/**
 * Defines a basic info class from which the main config and screens are
 * extended. This info class has only the required information and nothing
 * else. It is used to create serializable graph for moving hierarchically
 * related data in the application.
 */
public abstract class Info extends InfoRegistrator implements Serializable,
		Iterable<Info> {

	/**
	 * Changing this breaks reading instances serialized with the current value.
	 */
	private static final long serialVersionUID = -3430756891315702270L;

	/* ------------------------ INSTANCE VARIABLES ----------------------- */

	// the unique id
	private String uid;

	/* ---------------------------- IMPLEMENTATION ----------------------- */

	/**
	 * Creates a new Info. This constructor is protected, since this class should
	 * be abstract.
	 */
	protected Info() {
		// Subclass overrides of initialize() run here, before the subclass constructor body, so
		// they must not rely on fields set there.
		initialize();
	}
	
    /**
     * Makes a deep copy of this info. All children are copied separately.
     * @return the copy
     */
    @SuppressWarnings("unchecked")
    public final <T extends Info> T makeCopy() {
        // initialize() throws when the flag is already set, so the clone must come out
        // uninitialized.
        T copy = (T) GlobalContext.cloner.deepClone(this);
        // Uids are renewed before initialize(), so the copy and its descendants share no uid with
        // the original. Children may still be null at this point.
        copy.regenerateUid();
        copy.initialize();
        return copy;
    }
    
    /**
     * Creates a deep copy of the info. All children are also cloned by the same way.
     * The copy is builded by Gson, because the class is presumed to be overriden
     * and produced by different implementation.
     * 
     * @param override 
     *          the desired overriding class for the clone to be built
     * @return
     *          the created clone
     */
    public final <T extends Info> T makeClassOverriddenCopy(final Class<T> override) {
        // The same rule holds here: the rebuilt object must not be initialized yet.
        T copy = GlobalContext.gson.fromJson(GlobalContext.gson.toJsonTree(this), override);
        copy.regenerateUid();
        copy.initialize();
        return copy;
    }
    
	/**
	 * Returns true if the info has been already initialized.
	 * @return the initialized flag
	 */
	public boolean isInitialized() {
		return initialized;
	}

	// Check for calling methods that require the init.
	private transient boolean initialized = false;

	/**
	 * Initializes the info. It may be called only once, otherwise an exception
	 * is thrown. Overriding classes should call super.initialize().
	 */
	public void initialize() {
		if (initialized)
			throw new RuntimeException("Info was initialized already");
		super.initialize();
		// A uid already present, for example after deserialization, is kept.
		if (uid == null)
			uid = UUID.randomUUID().toString();
		initialized = true;
	}

	/* ------------------------ GETTERS AND SETTERS ----------------------- */

	/**
	 * Returns the ID of the info. A missing ID is generated.
	 * @return
	 *          the id of the component
	 */
	public String getUid() {
		// A lazily generated uid raises a change so that listeners can record it.
		if (uid == null) {
			Log.warn("Generating UUID in getter");
			uid = UUID.randomUUID().toString();
			notifyChange();
		}
		return uid;
	}

	/**
	 * Sets the id.
	 * @param newId
	 *          the new id
	 * @category setter
	 */
	public void setUid(String newId) {
		// Null is accepted here and is replaced by a random uid on the next getUid().
		this.uid = newId;
		notifyChange();
	}

	/**
	 * Gets the name. This is used in the display of the device group item.
	 * @return
	 *          the name
	 */
	public String getName() {
		return toString();
	}

	/**
	 * Gets the parent. It is looked up in all the screens, it is not stored.
	 * @return
	 *          the parent or null if not found
	 */
	@Deprecated
	public Info getParent() {
		// Searches every screen on each call; returns null when there is no config or no match.
		if (GlobalContext.config != null) {
			return GlobalContext.config.getAllScreens().getParentOf(this);
		}
		return null;
	}

	/**
	 * Disposes the topology. Note that the topology after being disposed should
	 * be never used again except for the GC.
	 */
	public void dispose() {
		// Listeners learn of the dispose before they are removed; with the order swapped they
		// would never hear of it.
		notifyDispose();
		removeAllListeners();
	}

	public void regenerateUid() {
		/* Regenerate self id. */
		uid = UUID.randomUUID().toString();

		/* Regenerate all children's ids. */
		for (Info child : this) {
			// The field is set directly, so descendants do not notify; the single notification
			// comes from this info.
			child.uid = UUID.randomUUID().toString();
		}
		notifyChange();
	}

	/**
	 * Gets all children
	 * @return
	 *          the children and related children, self included
	 */
	public Collection<Info> getAll() {
		// This info comes first, then its descendants in iterator() order.
		List<Info> self = Collections.singletonList(this);
		List<Info> children = IteratorUtils.toList(this.iterator());
		ArrayList<Info> out = new ArrayList<>(self);
		out.addAll(children);
		return out;
	}

	/**
	 * Returns true if the child given as the parameter is subinfo of this
	 * info (or if it is equal to this).
	 * @param child
	 *          the child to look for
	 * @return
	 *          true if the child info is sibling or subsibling of this
	 */
	public boolean contains(Info child) {
		// This info is matched by identity. Descendants are matched through
		// IteratorUtils.contains.
		return ((this == child) || (IteratorUtils.contains(this.iterator(), child)));
	}

	@Override
	public Iterator<Info> iterator() {
		// by default, no iterator
		return IteratorUtils.emptyIterator();
	}

	public Iterator<Pair<String, Info>> pathIterator(final String path) {
		// by default, no iterator
		return IteratorUtils.emptyIterator();
	}

	/**
	 * Gets the allowed child types that this info class allows.
	 * 
	 * @return
	 *          the allowed child types
	 */
	public Set<Class<? extends Info>> getAllowedChildTypes() {
		// By default any Info subclass is accepted.
		return (Set) Collections.singleton(Info.class);
	}

	public boolean isChildTypeAllowed(final Class<? extends Info> childType) {
		final Set<Class<? extends Info>> allowed = getAllowedChildTypes();
		// A null set allows nothing. Matching uses isAssignableFrom, so subtypes of an allowed
		// class pass.
		if (allowed == null)
			return false;

		for (final Class<? extends Info> clazz : allowed) {
			if (clazz.isAssignableFrom(childType))
				return true;
		}
		return false;
	}

	public static boolean isChildTypeAllowed(final Set<Class<? extends Info>> allowed,
			final Class<? extends Info> childType) {
		// The same rule applies to a given set: null allows nothing, and subtypes pass.
		if (allowed == null)
			return false;

		for (final Class<? extends Info> clazz : allowed) {
			if (clazz.isAssignableFrom(childType))
				return true;
		}
		return false;
	}

	/**
	 * Gets the resources that are used by this info instance. The resources
	 * hierarchy is als checked.
	 * @return
	 *          the collection of resources
	 */
	public Collection<String> getResources() {
		return Collections.emptyList();
	}

	/**
	 * Gets the text strings of this info.
	 * @return
	 *          the text strings used by the info
	 */
	public Collection<String> getTexts() {
		return Collections.emptyList();
	}

	/**
	 * Gets the translations of texts in subsequent devices.
	 * The path is based on the path of the top-level screen.
	 * 
	 * @param path
	 *            the path to use at the start. 
     * @return
     *          the iterator returning texts in the topology and in the children,
     *          and their screen paths, translations and languages
	 */
	public Iterator<Quadruple<String, String, String, Object>> textsIterator(final String path) {
        return IteratorUtils.emptyIterator();
	}

    /**
     * Renames the text strings. 
     * @param oldText
     *          old text
     * @param newText
     *          the new text
     */
	public void renameTexts(final String oldText, final String newText) {
	}

	@Override
	public String toString() {
		return "[INFO] " + getUid();
	}

	/**
	 * Notifies that position of the topology has changed.
	 */
	public void positionChanged() {
		notifyChange();
	}

}
