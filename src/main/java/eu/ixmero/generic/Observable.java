/*
 * Lets a type keep its own listener collection while these defaults add, remove and clear
 * listeners on it. Listeners are told of a change in the collection's iteration order.
 */
package eu.ixmero.generic;

import java.util.Collection;
import java.util.Iterator;

public interface Observable {
   Collection<ObservableBase.ChangeListener> getListeners();

   default void addListener(ObservableBase.ChangeListener listener) {
      this.getListeners().add(listener);
   }

   default void removeListener(ObservableBase.ChangeListener listener) {
      this.getListeners().remove(listener);
   }

   default void removeAllListeners() {
      this.getListeners().clear();
   }

   /**
    * Each listener receives this observable itself as the changed object.
    */
   default void notifyListeners() {
      Iterator iterator = this.getListeners().iterator();

      while (iterator.hasNext()) {
         ObservableBase.ChangeListener listener;
         (listener = (ObservableBase.ChangeListener) iterator.next()).onChange(this);
      }
   }
}
