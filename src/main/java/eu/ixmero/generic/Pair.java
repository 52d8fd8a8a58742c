/*
 * Immutable holder of two values of any types, either of which may be null; equality and hash code
 * both come from the two values together, so equal pairs always hash alike and can serve as map
 * keys or set members.
 */
package eu.ixmero.generic;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Immutable pair. Serialization fails at runtime if either value is not serializable.
 */
public final class Pair<F, S> implements Serializable {
   private final F first;
   private final S second;

   public Pair(F first, S second) {
      this.first = first;
      this.second = second;
   }

   public F getFirst() {
      return first;
   }

   public S getSecond() {
      return second;
   }

   /**
    * Both values take part in both equals and hashCode.
    */
   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         // The class is final, so the class check admits only other Pair instances; two pairs
         // holding null in the same positions are equal.
         Pair pair = (Pair) other;
         return (new EqualsBuilder()).append(this.first, pair.first).append(this.second, pair.second).isEquals();
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      return (new HashCodeBuilder()).append(this.first).append(this.second).toHashCode();
   }
}
