/*
 * Adds a trimmed display name to Info, plus a flag for whether that name is translatable and an
 * override target string. The name feeds the text collection and the texts iterator. There it also
 * forms the path segment under which this object's texts are reported. renameTexts rewrites the
 * name when it matches a renamed text.
 */
package eu.ixmero.info;

import eu.ixmero.generic.Quadruple;
import eu.ixmero.utils.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.collections4.iterators.SingletonIterator;
import org.apache.commons.lang3.ObjectUtils;

public abstract class NamedInfo extends Info {
    private static final long serialVersionUID = -3430756991315712270L;

    private String name;
    private String nameOverrideTarget;
    private Boolean translateName;

    protected NamedInfo(String name) {
        // Trimmed so that "Pump " and "Pump" compare equal in setName and renameTexts; a null name
        // stays null.
        this.name = name != null ? name.trim() : name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null) {
            Log.warn("Setting null name");
            return;
        }
        name = name.trim();
        // Listeners hear about the name only when the trimmed value actually differs from the
        // stored one.
        if (!ObjectUtils.equals(this.name, name)) {
            this.name = name;
            notifyChange();
        }
    }

    public String getNameOverrideTarget() {
        return nameOverrideTarget;
    }

    public void setNameOverrideTarget(String nameOverrideTarget) {
        this.nameOverrideTarget = nameOverrideTarget;
        notifyChange();
    }

    public boolean getTranslateName() {
        // An unset flag counts as translatable, so by default the name is exported and renamed.
        if (translateName == null) {
            return true;
        }
        return translateName;
    }

    public void setTranslateName(Boolean translateName) {
        this.translateName = translateName;
        notifyChange();
    }

    @Override
    public String toString() {
        if (name != null) {
            return name;
        }
        return super.toString();
    }

    @Override
    public Collection<String> getTexts() {
        Collection<String> texts = new LinkedHashSet<>(super.getTexts());

        texts.add(name);

        return texts;
    }

    @Override
    public Iterator<Quadruple<String, String, String, Object>> textsIterator(String parent) {
        IteratorChain<Quadruple<String, String, String, Object>> iterator = new IteratorChain<>();

        iterator.addIterator(super.textsIterator(parent));

        // Builds the slash path: parent "Root" and name "Pump" give "Root/Pump", while an empty
        // parent gives just "Pump". parent must not be null because isEmpty is called on it.
        String nesting = parent + (parent.isEmpty() ? "" : "/") + getName();

        if (getTranslateName()) {
            iterator.addIterator(new SingletonIterator<>(new Quadruple<>(nesting, "Name", name, this)));
        }

        return iterator;
    }

    @Override
    public void renameTexts(String oldName, String newName) {
        super.renameTexts(oldName, newName);
        // The name is replaced only when it equals oldName and is marked translatable, which
        // matches the names textsIterator exposes.
        if (ObjectUtils.equals(name, oldName)) {
            if (getTranslateName()) {
                setName(newName);
            }
        }
    }


}
