/*
 * Models a group node in the screen topology: it keeps an ordered list of child infos, forwards
 * their changes upward through one shared listener, and offers depth-first traversal over all
 * descendants. Layout settings are nullable fields whose getters substitute defaults, and each
 * setter reports a change. initialize is expected to run before children are added or traversed,
 * since it creates the child list when absent, drops null and duplicate-uid entries and attaches
 * the listener. The traversal from iterator feeds find, getAll, getParentOf, positionChanged and
 * setControllerId, while pathIterator and textsIterator build slash-separated paths from group
 * names.
 */
package eu.ixmero.info;

import eu.ixmero.config.ProjectConfig;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.generic.Pair;
import eu.ixmero.generic.Quadruple;
import eu.ixmero.info.deviceinfo.MultiAnalogDeviceInfo;
import eu.ixmero.info.widgetinfo.AdvancedSchemaWidgetInfo;
import eu.ixmero.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.collections4.iterators.SingletonIterator;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * The device group info is a class that represents the group of devices.
 */
public class DeviceGroupInfo extends TopologyInfo {

	private static final long serialVersionUID = -7083818196517787424L;

	/* ------------------ PRIVATE INST VARIABLES ------------------- */

	private Boolean isFlat;
	/**
	 * A null field means "use the default": each getter substitutes the matching static default,
	 * so an unset value and the default behave alike while staying distinguishable in storage.
	 */
	private static final boolean defaultIsFlat = false;

	/**
	 * toString yields the display label, e.g. MEDIUM prints as "Medium (2/3)".
	 */
	public enum ButtonSize {
		NORMAL("Normal"), MEDIUM("Medium (2/3)"), SMALL("Small (1/3)");

		private String string;

		private ButtonSize(String string) {
			this.string = string;
		}

		@Override
		public final String toString() {
			return string;
		};
	}

	private ButtonSize buttonSize;
	private static final ButtonSize defaultButtonSize = ButtonSize.NORMAL;

	public enum Orientation {
		VERTICAL("Vertical"), HORIZONTAL("Horizontal"), HORIZONTAL_IN_LANDSCAPE("Horizontal only in landscape mode");

		private String string;

		private Orientation(String string) {
			this.string = string;
		}

		@Override
		public final String toString() {
			return string;
		};
	}

	private Orientation orientation;
	private static final Orientation defaultOrientation = Orientation.VERTICAL;

	public enum Gravity {
		LEFT("Left"), RIGHT("Right"), CENTER_HORIZONTAL("Horizontally centered");

		private String string;

		private Gravity(String string) {
			this.string = string;
		}

		@Override
		public final String toString() {
			return string;
		};
	}

	private Gravity gravity;
	private static final Gravity defaultGravity = Gravity.LEFT;

	private static final double defaultHorizontalWeight = 1;
	private Double horizontalWeight;

	private Boolean isList;
	private Boolean showInMenu;
	private Boolean showWhenEmpty;

	private String backgroundColor;

	private Long padding;

	// children of this device group
	private List<Info> children;

	/* ------------------ PRIVATE VARIABLES ------------------ */

	private transient InfoListener childListener;

	/**
	 * Creates a new device group.
	 * @param uid
	 *          the uid
	 */
	public DeviceGroupInfo(String uid) {
		super(uid);
	}

	/**
	 * Inits the device group info.
	 */
	@Override
	public void initialize() {
		super.initialize();

		// The list may be absent on a fresh group; creating it here lets the cleanup loops below
		// and addChild work.
		if (children == null)
			children = new ArrayList<>();

		/* Create the children listener. Change has been made. */
		childListener = InfoListener.create((change, type) -> {
			// Child changes are re-reported by this group with the same type, so listeners on an
			// ancestor see changes anywhere below it.
			notifyChange(change, type);
		}, (change) -> {
			// The second callback has no type of its own, so its change is reported as a MAPPING
			// change.
			notifyChange(ChangeType.MAPPING);
		});

		// remove null
		children.removeAll(Collections.singleton(null));

		// remove duplicates
		HashSet<String> uids = new HashSet<>();
		// Keeps the first child for each uid and drops later ones, e.g. uids a, b, a become a, b;
		// nulls were removed first because getUid is called on every entry.
		Iterator<Info> iter = children.iterator();
		while (iter.hasNext()) {
			Info next = iter.next();
			if (uids.contains(next.getUid())) {
				iter.remove();
			} else
				uids.add(next.getUid());
		}

		/* Init all children. */
		for (Info child: children)
			if (child != null) {
				// Info.initialize throws when called a second time, so children held here must not
				// be initialized yet; the listener field is transient and is therefore rebuilt
				// here rather than restored with the group.
				child.initialize();
				child.addListener(childListener);
			}
	}

	/* ----------------- GETTERS AND SETTERS ------------------ */

	public boolean isFlat() {
		if (isFlat == null)
			return defaultIsFlat;
		return isFlat;
	}

	/**
	 * Sets the is flat field. Null value means the default value false.
	 * @param newIsFlat
	 *          the new is flat
	 * @category setter
	 */
	public void setFlat(Boolean newIsFlat) {
		this.isFlat = newIsFlat;
		notifyChange();
	}

	public boolean isList() {
		return isList != null && isList ? true : false;
	}

	/**
	 * Sets the is list field. Null value means the default value false.
	 * @param newIsList
	 *          the new is list
	 * @category setter
	 */
	public void setList(Boolean newIsList) {
		this.isList = newIsList;
		notifyChange();
	}

	public boolean getShowInMenu() {
		if (showInMenu == null)
			return false;
		return showInMenu;
	}

	/**
	 * Sets the showInMenu
	 * @param newShowInMenu
	 * @category setter
	 */
	public void setShowInMenu(Boolean newShowInMenu) {
		this.showInMenu = newShowInMenu;
		notifyChange();
	}

	public Boolean getShowWhenEmpty() {
		return showWhenEmpty == null ? false : showWhenEmpty;
	}

	public void setShowWhenEmpty(Boolean showWhenEmpty) {
		this.showWhenEmpty = showWhenEmpty;
		notifyChange();
	}

	public long getPadding() {
		if (padding == null)
			return 0;
		return padding;
	}

	public void setPadding(Long padding) {
		this.padding = padding;
		notifyChange();
	}

	public ButtonSize getButtonSize() {
		if (buttonSize == null) {
			return defaultButtonSize;
		}
		return buttonSize;
	}

	public void setButtonSize(ButtonSize buttonSize) {
		this.buttonSize = buttonSize;
		notifyChange();
	}

	public Orientation getOrientation() {
		if (orientation == null)
			return defaultOrientation;
		return orientation;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
		notifyChange();
	}

	public Gravity getGravity() {
		if (gravity == null)
			return defaultGravity;
		return gravity;
	}

	public void setGravity(Gravity gravity) {
		this.gravity = gravity;
		notifyChange();
	}

	public Double getHorizontalWeight() {
		return horizontalWeight == null ? defaultHorizontalWeight : horizontalWeight;
	}

	public void setHorizontalWeight(Double horizontalWeight) {
		// Only null (back to the default 1) or a positive weight is accepted; 0 or -2.5 are
		// dropped without any notification.
		if (horizontalWeight == null || horizontalWeight > 0) {
			this.horizontalWeight = horizontalWeight;
			notifyChange();
		}
	}

	public String getBackgroundColor() {
		return this.backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		// Unlike the other setters, this one notifies only on an actual change; ObjectUtils.equals
		// treats two nulls as equal.
		if (!ObjectUtils.equals(this.backgroundColor, backgroundColor)) {
			this.backgroundColor = backgroundColor;
			notifyChange();
		}
	}

	/* ----------------- IMPLEMENTED METHODS ------------------ */

	@Override
	public boolean getShowHeader() {
		// True whenever the inherited showHeader field is unset; otherwise the superclass getter
		// decides.
		if (showHeader == null || super.getShowHeader())
			return true;
		return false;
	}

	@Override
	public boolean hasWidgetStyle() {
		return true;
	}

	public List<Info> getDirectChildren() {
		// Read-only view; membership changes go through addChild, removeChild and replaceChild,
		// which attach and detach the child listener.
		return Collections.unmodifiableList(children);
	}

	public Info find(String id) {
		if (id == null)
			return null;

		// This group is checked first, then all descendants in the pre-order of iterator; the
		// first uid match wins, and null is returned when none matches.
		if (id.equals(getUid()))
			return this;

		return IteratorUtils.find(this.iterator(), (t) -> {
			return id.equals(t.getUid());
		});
	}

	/**
	 * Tests direct children only; getAll below walks the whole subtree, but because iterator
	 * excludes this group it never returns the group itself.
	 */
	public <T extends Info> List<T> getDirect(Class<T> clazz) {
		List<T> out = new ArrayList<>();
		for (Info child : children)
			if (clazz.isAssignableFrom(child.getClass()))
				out.add(clazz.cast(child));
		return Collections.unmodifiableList(out);
	}

	public <T> List<T> getAll(Class<T> clazz) {
		List<T> out = new ArrayList<>();
		for (Info child : this) {
			if (clazz.isAssignableFrom(child.getClass()))
				out.add(clazz.cast(child));
		}
		return Collections.unmodifiableList(out);
	}

	public void addChild(Info child) {
		if (child == null) {
			Log.warn("Adding null child");
			return;
		}
		// Appended at the end; the attached listener makes the child's later changes bubble up,
		// and the child gets positionChanged before this group reports its own change.
		children.add(child);
		child.addListener(childListener);
		child.positionChanged();
		notifyChange();
	}

	public void addChild(Info child, int index) {
		if (child == null) {
			Log.warn("Adding null child");
			return;
		}
		// index must lie between 0 and the current size, as List.add requires.
		children.add(index, child);
		child.addListener(childListener);
		child.positionChanged();
		notifyChange();
	}

	/**
	 * Removes a child.
	 * @param child
	 *          the child to remove
	 * @category setter
	 */
	public void removeChild(Info child) {
		// Detaching the listener stops the removed child's later changes from being reported by
		// this group.
		children.remove(child);
		child.removeListener(childListener);
		child.positionChanged();
		notifyChange();
	}

	/**
	 * Removes a child by index
	 * @param i
	 * @category setter
	 */
	public void removeChild(int i) {
		// The child is read before removal so its listener can still be detached.
		Info c = children.get(i);
		children.remove(i);
		c.removeListener(childListener);
		c.positionChanged();
		notifyChange();
	}

	/**
	 * Replaces a child, assumes that oldChild is child, and if it is not does
	 * nothing.
	 * @param newChild
	 *          the new child
	 * @param oldChild
	 *          the previous child
	 * @category setter
	 */
	public void replaceChild(Info newChild, Info oldChild) {
		// Matches by equals and keeps the position, e.g. replacing B in A, B, C gives A, new, C;
		// removal and insertion each send a change notification.
		int index = children.indexOf(oldChild);
		if (index >= 0) {
			removeChild(index);
			addChild(newChild, index);
		}
	}

    /**
     * Sets the controller id on this group and all its descendants: on the
     * infos with bindings, the shortcuts and the advanced schemas.
     * @param newName
     *   the name of the controller
     * @param config
     *   the config passed to the shortcuts and advanced schemas
     */
    public void setControllerId(final String newName, final ProjectConfig config)
    {
        // Each pass walks this group and then all its descendants; binding holders receive the new
        // controller id first, then shortcuts and advanced schemas receive it along with the
        // config.
        Iterable<Info> targetInfos = IterableUtils.chainedIterable(Collections.singleton(this), this);
        
        for(Info target: targetInfos) {
            if(target instanceof BindingsInterface)
            	((BindingsInterface)target).setControllerId(newName);
        }
        targetInfos = IterableUtils.chainedIterable(Collections.singleton(this), this);
        for(Info target: targetInfos) {
            if(target instanceof ShortcutInfo)
            	((ShortcutInfo)target).setController(newName, config);
        }
        targetInfos = IterableUtils.chainedIterable(Collections.singleton(this), this);
        for(Info target: targetInfos) {
            if(target instanceof AdvancedSchemaWidgetInfo)
            	((AdvancedSchemaWidgetInfo)target).setController(newName, config);
        }
        targetInfos = IterableUtils.chainedIterable(Collections.singleton(this), this);
        for(Info target: targetInfos) {
            if(target instanceof ShortcutInfo)
            	((ShortcutInfo)target).setController(newName, config);
        }
    }
    
	@Override
	public void dispose() {
		// Children are disposed first; the superclass then sends the dispose notification and
		// drops this group's listeners.
		for (Info child : children)
			child.dispose();
		super.dispose();
	}

	@Override
	public void positionChanged() {
		super.positionChanged();
		try {
			for (Info child : this) {
				child.positionChanged();
			}
			// only groups placed directly in the floating screens may be shown in the menu
			if (GlobalContext.config != null && GlobalContext.config.getFloatingScreens() != null
					&& !GlobalContext.config.getFloatingScreens().getDirect(DeviceGroupInfo.class).contains(this)) {
				// showInMenu is cleared for any group that is not a direct child of the floating
				// screens, e.g. one moved into a nested group.
				if (getShowInMenu())
					setShowInMenu(false);
			}
		} catch (Exception e) {
		}
	}

	public Info getParentOf(final Info info) {
		// Returns this group when info is a direct child; otherwise returns the first descendant
		// group or MultiAnalogDeviceInfo listing info among its children, or null if none does.
		if (info == null)
			return null;
		else if (getDirectChildren().contains(info))
			return this;
		else
			return IteratorUtils.find(this.iterator(), (input) -> {
				if (input instanceof DeviceGroupInfo) {
					return ((DeviceGroupInfo) input).getDirectChildren().contains(info);
				} else if (input instanceof MultiAnalogDeviceInfo) {
					return ((MultiAnalogDeviceInfo) input).getChildren().contains(info);
				} else
					return false;
			});
	}

	@Override
	public Iterator<Info> iterator() {
		// Builds a depth-first pre-order chain in which each child is followed by its own
		// descendants, e.g. children A (holding A1) and B yield A, A1, B; the group itself is not
		// included.
		org.apache.commons.collections4.iterators.IteratorChain<Info> out = new org.apache.commons.collections4.iterators.IteratorChain<>();

		if (children != null) {
			for (Info child : children) {
				if (child == null)
					continue;
				out.addIterator(new SingletonIterator<>(child));
				out.addIterator(child.iterator());
			}
		}

		return out;
	}

	/**
	 * Path iterator. 
	 */
	@Override
	public Iterator<Pair<String, Info>> pathIterator(final String path) {
		// Passes isMenu as true, so this group's name becomes part of every child path.
		return pathIterator(path, true);
	}
	
    @Override
    public Iterator<Quadruple<String, String, String, Object>> textsIterator(final String path) {
        org.apache.commons.collections4.iterators.IteratorChain<Quadruple<String, String, String, Object>> composite = new org.apache.commons.collections4.iterators.IteratorChain<>();
        composite.addIterator(super.textsIterator(path));
        if(children != null) {
        	// This group's own texts come first under the incoming path; children get the path
        	// extended by this group's name, e.g. "Main" and group "Lights" give "Main/Lights".
        	String newPath = path + (path.isEmpty()? "": "/") + getName();
            for(Info inf: children) {
                if(inf != null)
                    composite.addIterator(inf.textsIterator(newPath));
            }
        }
        return composite;
    }
	
	/**
	 * Returns the path iterator. Contains ID to info pairs.
	 * 
	 * @param path
	 *            path to this group
	 * @param isMenu
	 *            whether the name of this group is appended to the path
	 * @return the path iterator
	 */
	public Iterator<Pair<String, Info>> pathIterator(final String path, final boolean isMenu) {
		org.apache.commons.collections4.iterators.IteratorChain<Pair<String, Info>> out = new org.apache.commons.collections4.iterators.IteratorChain<>();
		
		if (children != null)
		{
			// Example: path "Main", name "Lights" and child "Lamp" give "Main/Lights/Lamp"; an
			// empty path gives "Lights/Lamp", and isMenu false gives "Main/Lamp".
			String idStr = path + (isMenu? (path.isEmpty()? "": "/") + getName(): "");
			for (Info child : children)
			{
				if (child == null)
					continue;
				
				out.addIterator(new SingletonIterator<>(new Pair<>(idStr + "/" + child.getName(), child)));
				// A child's own pair precedes the pairs of its descendants, which receive idStr as
				// their base path.
				out.addIterator(child.pathIterator(idStr));
			}
		}
		return out;
	}

	@Override
	public String toString() {
		return "[GROUP] " + getName();
	}

}
