/*
 * Queues Sized entries in one FIFO bucket per level, where the level is entry.size(). Higher
 * levels are served before lower ones. An entry's size() must lie in [0, levels), otherwise the
 * bucket lookup throws. addEntry and the move methods call notifyAll on the queue's monitor, which
 * wakes threads blocked in take or poll.
 */
package eu.ixmero.generic;

import eu.ixmero.controller.Sized;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public final class LeveledQueue<EntryType extends Sized> implements Iterable<EntryType> {
   /**
    * Bucket at list index i holds the entries whose size() is i. Each bucket keeps insertion
    * order, except where entries were pushed to its front.
    */
   private List<ArrayDeque<EntryType>> buckets;

   public LeveledQueue(int levels) {
      this.buckets = new ArrayList(levels);

      for (int level = 0; level < levels; ++level) {
         this.buckets.add(new ArrayDeque());
      }
   }

   /**
    * With three levels, an entry queued at level 0 that now reports size 1 is removed from level 0
    * and appended to level 1. If it is already at level 2 it stays there and nothing is added.
    */
   public final void addEntry(EntryType entry) {
      if (entry == null) {
         return;
      }

      synchronized (this) {
         // drop the entry from all lower levels
         int level;
         for (level = 0; level < entry.size(); ++level) {
            this.buckets.get(level).remove(entry);
         }

         // keep it where it is if it is already queued at a higher level
         for (level = entry.size() + 1; level < this.buckets.size(); ++level) {
            if (this.buckets.get(level).contains(entry)) {
               return;
            }
         }

         Deque bucket;
         if (!(bucket = this.buckets.get(entry.size())).contains(entry)) {
            bucket.addLast(entry);
            this.notifyAll();
         }
      }
   }

   /**
    * Removes the entry from the bucket for its current size and puts it at that bucket's head. It
    * is inserted even if it was not queued before. A copy at another level is left where it is.
    */
   public final void moveToFront(EntryType entry) {
      if (entry == null) {
         return;
      }

      synchronized(this) {
         Deque bucket;
         (bucket = this.buckets.get(entry.size())).remove(entry);
         bucket.addFirst(entry);
         this.notifyAll();
      }
   }

   public final void moveAllToFront(List<EntryType> entries) {
      if (entries.isEmpty()) {
         return;
      }

      synchronized (this) {
         // Going backwards with addFirst keeps the list's order at the head: [a,b] pushes b first
         // and then a, so a ends up ahead of b. Null elements are skipped.
         for (int index = entries.size() - 1; index >= 0; --index) {
            Sized entry;
            if ((entry = entries.get(index)) != null) {
               Deque bucket;
               (bucket = this.buckets.get(entry.size())).remove(entry);
               bucket.addFirst(entry);
               this.notifyAll();
            }
         }

      }
   }

   /**
    * Waits once if empty, not in a loop. An interrupt returns null, and so does a wake-up that
    * still finds every bucket empty.
    */
   public final synchronized EntryType take() {
      if (this.isEmpty()) {
         try {
            this.wait();
         } catch (InterruptedException e) {
            return null;
         }
      }

      // Scans from the highest level down and pops the oldest entry, or the one moved to the
      // front, of the first non-empty bucket.
      for (int level = this.buckets.size() - 1; level >= 0; --level) {
         if (!this.buckets.get(level).isEmpty()) {
            Sized entry;
            return (EntryType) (entry = this.buckets.get(level).pop());
         }
      }

      return null;
   }

   public final synchronized EntryType poll(long timeout) throws InterruptedException {
      // Waits at most 10 milliseconds, once, before scanning.
      if (this.isEmpty()) {
         this.wait(10L);
      }

      for (int level = this.buckets.size() - 1; level >= 0; --level) {
         if (!this.buckets.get(level).isEmpty()) {
            Sized entry;
            return (EntryType) (entry = this.buckets.get(level).pop());
         }
      }

      return null;
   }

   /**
    * Empties every bucket into one list, highest level first and in bucket order within a level.
    * Waiting threads are not notified.
    */
   public final synchronized List<EntryType> drainAll() {
      List drained = new ArrayList(this.size());

      for (int level = this.buckets.size() - 1; level >= 0; --level) {
         Deque bucket = this.buckets.get(level);

         while (!bucket.isEmpty()) {
            drained.add(bucket.pop());
         }
      }

      return drained;
   }

   public final synchronized int size() {
      int total = 0;

      Deque bucket;
      // The loop update adds each bucket's size after the body has fetched that bucket.
      for (Iterator iterator = this.buckets.iterator(); iterator.hasNext();  total += bucket.size()) {
         bucket = (Deque) iterator.next();
      }

      return total;
   }

   private boolean isEmpty() {
      if (this.size() == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Chains the buckets' own iterators from the highest level down. This gives the same order as
    * take and drainAll, without taking the lock.
    */
   @Override
   public final Iterator<EntryType> iterator() {
      org.apache.commons.collections4.iterators.IteratorChain chain = new org.apache.commons.collections4.iterators.IteratorChain();

      for (int level = this.buckets.size() - 1; level >= 0; --level) {
         chain.addIterator(this.buckets.get(level).iterator());
      }

      return chain;
   }
}
