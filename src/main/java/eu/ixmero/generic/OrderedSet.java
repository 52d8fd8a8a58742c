/*
 * An insertion-ordered set; the copy constructor keeps the source's iteration order and drops
 * repeated elements after the first.
 */
package eu.ixmero.generic;

import java.util.Collection;
import java.util.LinkedHashSet;

public final class OrderedSet<K> extends LinkedHashSet<K> {
   private static final long serialVersionUID = 1L;

   public OrderedSet() {
   }

   public OrderedSet(Collection<? extends K> collection) {
      super(collection);
   }
}
