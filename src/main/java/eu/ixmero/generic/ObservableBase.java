/*
 * Keeps listeners in a CopyOnWriteArraySet, so notification iterates over a snapshot and listeners
 * may be added or removed during it. toInfoRegistrator lazily creates one InfoRegistrator and adds
 * a listener that forwards each change to its notifyChange. removeAllListeners drops that listener
 * too, then clears and discards the registrator, so a later toInfoRegistrator call builds a fresh
 * one.
 */
package eu.ixmero.generic;

import eu.ixmero.info.InfoRegistrator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ObservableBase implements Observable {
   private transient Set<ChangeListener> listeners;
   private transient InfoRegistrator infoRegistrator;

   public ObservableBase() {
      this.listeners = new CopyOnWriteArraySet();
   }

   /**
    * Recreates the listener set only when the field is null, and leaves an existing set and its
    * listeners untouched.
    */
   public void initialize() {
      if (this.listeners == null) {
         this.listeners = new CopyOnWriteArraySet();
      }
   }

   @Override
   public Set<ChangeListener> getListeners() {
      return this.listeners;
   }

   @Override
   public void removeAllListeners() {
      // Clearing the own set first also removes the bridge listener that forwards changes to the
      // registrator.
      Observable.super.removeAllListeners();
      if (this.infoRegistrator != null) {
         this.infoRegistrator.removeAllListeners();
         this.infoRegistrator = null;
      }
   }

   public InfoRegistrator toInfoRegistrator() {
      if (this.infoRegistrator == null) {
         this.infoRegistrator = new InfoRegistrator() {};
         this.infoRegistrator.initialize();
         // The bridge reads the field at each change rather than capturing the registrator.
         this.listeners.add((ChangeListener)observable -> {
            ObservableBase.this.infoRegistrator.notifyChange();
         });
      }

      return this.infoRegistrator;
   }

   public interface ChangeListener {
      void onChange(Observable observable);
   }
}
