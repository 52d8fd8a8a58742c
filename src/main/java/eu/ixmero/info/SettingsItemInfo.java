/*
 * A settings entry with a name, an optional icon and an optional subtitle. The icon goes into the
 * resources collection. The subtitle goes into the texts collection and the texts iterator, under
 * the same slash path NamedInfo builds from parent and name. renameTexts rewrites the subtitle
 * when it equals the old text.
 */
package eu.ixmero.info;

import eu.ixmero.generic.Quadruple;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.collections4.iterators.SingletonIterator;
import org.apache.commons.lang3.ObjectUtils;

public class SettingsItemInfo extends NamedInfo {
    private String icon;
    private String subtitle;

    public SettingsItemInfo(String name) {
        super(name);
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Returns this so the icon can be set in a chain after construction; listeners hear only about
     * actual changes.
     */
    public SettingsItemInfo setIcon(String icon) {
        if (!ObjectUtils.equals(this.icon, icon)) {
            this.icon = icon;
            notifyChange();
        }
        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        // An empty subtitle is normalised to null, so "" and null never count as different values.
        if (subtitle != null && subtitle.isEmpty()) {
            subtitle = null;
        }
        if (!ObjectUtils.equals(this.subtitle, subtitle)) {
            this.subtitle = subtitle;
            notifyChange();
        }
    }



    @Override
    public Collection<String> getResources() {
        Collection<String> returned = new LinkedHashSet<>(super.getResources());
        // Adds null when no icon is set.
        returned.add(icon);
        return returned;
    }

    @Override
    public Collection<String> getTexts() {
        Collection<String> texts = new LinkedHashSet<>(super.getTexts());

        texts.add(subtitle);

        return texts;
    }

    @Override
    public Iterator<Quadruple<String, String, String, Object>> textsIterator(String parent) {
        IteratorChain<Quadruple<String, String, String, Object>> iterator = new IteratorChain<>();

        iterator.addIterator(super.textsIterator(parent));

        String nesting = parent + (parent.isEmpty() ? "" : "/") + getName();

        // Emitted even when subtitle is null, unlike NamedInfo's name entry, which depends on
        // getTranslateName.
        iterator.addIterator(new SingletonIterator<>(new Quadruple<>(nesting, "Subtitle", subtitle, this)));

        return iterator;
    }

    @Override
    public void renameTexts(String oldName, String newName) {
        super.renameTexts(oldName, newName);
        if (ObjectUtils.equals(subtitle, oldName)) {
            // When both subtitle and oldName are null, this branch also runs and sets the subtitle
            // to newName.
            setSubtitle(newName);
        }
    }

}
