package eu.ixmero.generic;

import java.io.Serializable;

/**
 * Serialization fails at runtime if any field value is not serializable.
 */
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

   /**
    * All four fields take part in both equals and hashCode; change the two together or hashed
    * collections break.
    */
   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         Quadruple quadruple = (Quadruple) other;
         return (new org.apache.commons.lang3.a.b_2()).a(this.first, quadruple.first).a(this.second, quadruple.second)
               .a(this.third, quadruple.third).a(this.fourth, quadruple.fourth).a();
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      return (new org.apache.commons.lang3.a.c()).a(this.first).a(this.second).a(this.third).a(this.fourth).a();
   }
}
