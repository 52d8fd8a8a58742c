/*
 * A settings item holding an ordered list of child items. initialize() must run first: it creates
 * the child list and a listener that turns any child change into a change of this section, then
 * initializes each existing child. Children added through addChild get that listener, so their
 * edits bubble up. iterator and textsIterator walk the children depth first, nesting the
 * children's text paths under this section's name.
 */
package eu.ixmero.info;

import eu.ixmero.generic.Quadruple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.collections4.iterators.SingletonIterator;

public class SettingsSectionInfo extends SettingsItemInfo {
    /**
     * Transient, so initialize rebuilds it after deserialization.
     */
    private transient InfoListener listener;
    private List<SettingsItemInfo> children;

    public SettingsSectionInfo(String name) {
        super(name);
    }

    @Override
    public void initialize() {
        super.initialize();
        if (children == null) {
            children = new ArrayList<>();
        }
        if (listener == null) {
            // The lambda ignores which child changed and reports the section itself with type
            // GENERAL.
            listener = InfoListener.create(i -> notifyChange());
        }
        for (SettingsItemInfo child : children) {
            child.initialize();
        }
    }

    public List<SettingsItemInfo> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void addChild(SettingsItemInfo child) {
        // The child must already be initialized, or its addListener drops the listener and the
        // child's changes will not bubble up.
        child.addListener(listener);
        children.add(child);
        notifyChange();
    }

    public void removeChild(int i) {
        SettingsItemInfo child = children.remove(i);
        child.removeListener(listener);
        notifyChange();
    }

    public int size() {
        return children.size();
    }

    @Override
    public Iterator<Quadruple<String, String, String, Object>> textsIterator(String parent) {
        IteratorChain<Quadruple<String, String, String, Object>> iterator = new IteratorChain<>();

        iterator.addIterator(super.textsIterator(parent));

        if (children != null) {
            String nesting = parent + (parent.isEmpty() ? "" : "/") + getName();
            for (Info child : children) {
                if (child != null) {
                    iterator.addIterator(child.textsIterator(nesting));
                }
            }
        }

        return iterator;
    }

    @Override
    public Iterator<Info> iterator() {
        IteratorChain<Info> iterator = new IteratorChain<>();

        if (children != null) {
            for (Info child : children) {
                if (child != null) {
                    // Each child comes before its own descendants, giving a pre-order walk: for
                    // children A (holding A1) and B, the order is A, A1, B.
                    iterator.addIterator(new SingletonIterator<>(child));

                    iterator.addIterator(child.iterator());
                }
            }
        }

        return iterator;
    }
}
