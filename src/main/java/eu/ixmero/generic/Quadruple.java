/*
 * Groups four values into one object with value equality. Two instances are equal only if they
 * have the same runtime class and all four components are pairwise equal under EqualsBuilder,
 * which treats nulls and arrays element by element. hashCode feeds the same four components in the
 * same order into HashCodeBuilder, so equal instances hash alike. Serialization also needs each
 * component to be serializable.
 */
package eu.ixmero.generic;

import java.io.Serializable;

public final class Quadruple<T, U, V, X> implements Serializable {
   private T first;
   private U second;
   private V third;
   private X fourth;

   public Quadruple(T first, U second, V third, X fourth) {
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         Quadruple quadruple = (Quadruple) other;
         return (new org.apache.commons.lang3.builder.EqualsBuilder()).append(this.first, quadruple.first).append(this.second, quadruple.second)
               .append(this.third, quadruple.third).append(this.fourth, quadruple.fourth).isEquals();
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      return (new org.apache.commons.lang3.builder.HashCodeBuilder()).append(this.first).append(this.second).append(this.third).append(this.fourth).toHashCode();
   }
}
