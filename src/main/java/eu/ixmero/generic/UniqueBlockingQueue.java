/*
 * A BlockingQueue that wraps a PriorityBlockingQueue of entries and keeps a map beside it from
 * each item to the number of its entries still queued, so contains is a map lookup. Entries are
 * ordered by the item itself and then by an insertion sequence number, so equal items leave in the
 * order they arrived. offer and its wrappers raise the count, and remove, poll, take, drainTo,
 * clear and the iterator lower or clear it. offerUnique checks that count to refuse items already
 * present. A lock object and the taking and adding flags coordinate blocking takes with the other
 * operations.
 */
package eu.ixmero.generic;

import eu.ixmero.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Queue that guarantees unique elements. Guarantees only when items are added with offerUnique(item, false).
 */
public final class UniqueBlockingQueue<T> implements BlockingQueue<T> {

    /**
     * Source of entry sequence numbers; it only grows, giving each entry a distinct tie-breaker.
     */
    private final AtomicLong sequence = new AtomicLong();
    private final PriorityBlockingQueue<QueueEntry> queue;
    /**
     * Maps each item to how many of its entries are queued; once the last entry leaves, the item
     * is removed from the map rather than kept at 0.
     */
    private final Map<T, Integer> counts;

    public UniqueBlockingQueue() {
        queue = new PriorityBlockingQueue<QueueEntry>();
        counts = new HashMap<T, Integer>();
    }

    /**
     * Presizes both the backing queue and the map for 6000 entries.
     */
    public UniqueBlockingQueue(int idRangeUpperLimit) {
        queue = new PriorityBlockingQueue<QueueEntry>(6000);
        counts = new HashMap<T, Integer>(6000);
    }

    @Override
    public final boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public final boolean addAll(Collection<? extends T> collection) {
        // Rejects null and the queue itself. Each item then goes through offer, so duplicates are
        // accepted here.
        if (collection == null) {
            throw new NullPointerException();
        }
        if (collection == this) {
            throw new IllegalArgumentException();
        }

        boolean modified = false;
        for (T item : collection) {
            if (add(item)) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public final boolean containsAll(Collection<?> collection) {
        for (Object item : collection) {
            if (!contains(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int size() {
        return queue.size();
    }

    @Override
    public final int remainingCapacity() {
        // The backing queue is unbounded, so this is Integer.MAX_VALUE.
        return queue.remainingCapacity();
    }

    @Override
    public final boolean removeAll(Collection<?> collection) {
        synchronized (lock) {
            awaitUnlocked();
            boolean modified = false;
            // Removing through this queue's own iterator also lowers the count of each removed
            // item.
            Iterator<T> iterator = iterator();
            while (iterator.hasNext()) {
                if (collection.contains(iterator.next())) {
                    iterator.remove();
                    modified = true;
                }
            }
            return modified;
        }
    }

    @Override
    public final boolean retainAll(Collection<?> collection) {
        synchronized (lock) {
            awaitUnlocked();
            boolean modified = false;
            // Same approach as removeAll: iterator removal keeps the counts in step with the
            // entries.
            Iterator<T> iterator = iterator();
            while (iterator.hasNext()) {
                if (!collection.contains(iterator.next())) {
                    iterator.remove();
                    modified = true;
                }
            }
            return modified;
        }
    }

    /**
     * Call only while holding lock. It waits, releasing lock, until a take or timed poll clears
     * adding. An interrupt is logged and the loop waits again, and the thread's interrupt status
     * stays cleared.
     */
    private void awaitUnlocked() {
        while (adding) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                Log.error("Waiting interrupted", e);
            }
        }
    }

    @Override
    public final T remove() {
        synchronized (lock) {
            // When the queue is empty this throws NoSuchElementException before any count changes.
            T item = queue.remove().item;
            decrementCount(item);
            return item;
        }
    }

    @Override
    public final T element() {
        return queue.element().item;
    }

    @Override
    public final boolean add(T item) {
        return offer(item);
    }

    /**
     * Returns the count before the change, or null if the item was not counted. At a count of 1
     * the key is removed, so contains turns false. Example: with {a=2}, the map becomes {a=1} and
     * 2 is returned.
     */
    private Integer decrementCount(T item) {
        synchronized (counts) {
            Integer count = counts.get(item);
            if (count == null) {
                return null;
            } else if (count == 1) {
                return counts.remove(item);
            } else {
                return counts.put(item, count - 1);
            }
        }
    }

    /**
     * A new item starts at 1, and an existing one goes up by one. Returns the previous count, or
     * null for a new item.
     */
    private Integer incrementCount(T item) {
        synchronized (counts) {
            return counts.put(item, counts.containsKey(item) ? counts.get(item) + 1 : 1);
        }
    }

    @Override
    public final boolean offer(T item) {
        synchronized (lock) {
            // The count is raised before the entry is queued, both under lock, so contains sees
            // the item once offer returns.
            incrementCount(item);
            return queue.offer(new QueueEntry(item));
        }
    }

    /**
     * Adds the item unless its count shows it is already queued. highPriority skips that check, so
     * a duplicate can be queued. Returns false only when the item is refused. The contains check
     * itself waits while adding is set.
     */
    public final boolean offerUnique(T item, boolean highPriority) {
        synchronized (lock) {
            if (highPriority || !contains(item)) {
                // If a take is blocked on the backing queue, setting adding holds back later
                // takes, polls and other awaitUnlocked callers until that take returns and clears
                // it.
                if (taking) {
                    adding = true;
                }
                return offer(item);
            } else {
                return false;
            }
        }
    }

    @Override
    public final void put(T item) {
        // Never blocks, because the backing queue is unbounded.
        offer(item);
    }

    /**
     * Unlike the untimed offer, this first waits for adding to clear. The timeout goes to the
     * unbounded backing queue, which accepts at once.
     */
    @Override
    public final boolean offer(T item, long timeout, TimeUnit unit) {
        synchronized (lock) {
            awaitUnlocked();
            incrementCount(item);
            return queue.offer(new QueueEntry(item), timeout, unit);
        }
    }

    /**
     * Does not block: when the queue is empty it returns null and leaves the counts unchanged.
     */
    @Override
    public final T poll() {
        synchronized (lock) {
            awaitUnlocked();
            QueueEntry entry = queue.poll();
            if (entry != null) {
                decrementCount(entry.item);
                return entry.item;
            }
        }
        return null;
    }

    /**
     * True while one thread is inside a blocking take or timed poll on the backing queue; read and
     * written under lock.
     */
    boolean taking = false;
    Object lock = new Object();
    /**
     * Set by offerUnique while a take is pending, and cleared when that take or timed poll
     * finishes.
     */
    boolean adding = false;

    /**
     * Waits until no other take runs and adding is clear, then marks taking. It blocks on the
     * backing queue outside lock so offers can still enter. Afterwards it lowers the count, clears
     * both flags and wakes every waiter. Because the method is also synchronized on the queue,
     * only one take or timed poll runs at a time.
     */
    @Override
    synchronized public final T take() throws InterruptedException {
        synchronized (lock) {
            while (adding || taking) lock.wait();
            taking = true;
        }
        T item = queue.take().item;
        synchronized (lock) {
            decrementCount(item);
            adding = false;
            taking = false;
            lock.notifyAll();
            return item;
        }
    }

    /**
     * Same protocol as take, but the wait on the backing queue is bounded. On timeout the entry is
     * null, so no count changes, and null is returned after the flags are cleared.
     */
    @Override
    synchronized public final T poll(long timeout, TimeUnit unit) throws InterruptedException {
        synchronized (lock) {
            while (adding || taking) lock.wait();
            taking = true;
        }
        QueueEntry entry = queue.poll(timeout, unit);
        synchronized (lock) {
            if (entry != null) decrementCount(entry.item);
            adding = false;
            taking = false;
            lock.notifyAll();
            return entry != null ? entry.item : null;
        }
    }

    @Override
    public final T peek() {
        // Returns the head item, the smallest by item and then by sequence, without touching the
        // counts.
        synchronized (lock) {
            QueueEntry entry = queue.peek();
            return entry != null ? entry.item : null;
        }
    }

    /**
     * Scans entries in iterator order, which is not priority order, and removes the first whose
     * item equals the argument, with null matching null. That item's count drops by one.
     */
    @Override
    public final boolean remove(Object item) {
        synchronized (lock) {
            awaitUnlocked();
            // entries carry their own sequence number, so match by item
            Iterator<QueueEntry> entries = queue.iterator();
            while (entries.hasNext()) {
                T entryItem = entries.next().item;
                if (item == null ? entryItem == null : item.equals(entryItem)) {
                    entries.remove();
                    decrementCount((T) item);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public final boolean contains(Object item) {
        synchronized (lock) {
            awaitUnlocked();
            // Answered from the count map rather than by scanning the backing queue, after waiting
            // for adding to clear.
            return counts.containsKey(item);
        }
    }

    @Override
    public final Object[] toArray() {
        synchronized (lock) {
            // Copies items, not entries, in the backing queue's iterator order.
            ArrayList<Object> items = new ArrayList<Object>();
            for (QueueEntry entry : queue) {
                items.add(entry.item);
            }
            return items.toArray();
        }
    }

    @Override
    public final String toString() {
        return queue.toString();
    }

    /**
     * Moves entries out of the backing queue in priority order, adds their items to c and lowers
     * each count. Returns how many were moved.
     */
    @Override
    public final int drainTo(Collection<? super T> c) {
        synchronized (lock) {
            awaitUnlocked();
            ArrayList<QueueEntry> drained = new ArrayList<QueueEntry>();
            int size = queue.drainTo(drained);
            for (QueueEntry entry : drained) {
                c.add(entry.item);
                decrementCount(entry.item);
            }
            return size;
        }
    }

    /**
     * maxElements caps the move: with a limit of 2 and five entries, the two smallest move and
     * three stay.
     */
    @Override
    public final int drainTo(Collection<? super T> c, int maxElements) {
        synchronized (lock) {
            awaitUnlocked();
            ArrayList<QueueEntry> drained = new ArrayList<QueueEntry>();
            int size = queue.drainTo(drained, maxElements);
            for (QueueEntry entry : drained) {
                c.add(entry.item);
                decrementCount(entry.item);
            }
            return size;
        }
    }

    @Override
    public final void clear() {
        synchronized (lock) {
            awaitUnlocked();
            // Clearing entries and counts together makes contains false for every item afterwards.
            queue.clear();
            counts.clear();
        }
    }

    @Override
    public final <T> T[] toArray(T[] a) {
        // Goes through the Object[] copy, so a is filled or replaced under the List.toArray rules.
        return Arrays.asList(toArray()).toArray(a);
    }

    @Override
    public final Iterator<T> iterator() {
        // Wraps the backing queue's iterator, which has no defined order. Its remove also lowers
        // the count of the item most recently returned by next.
        return new Iterator<T>() {

            Iterator<QueueEntry> entries = queue.iterator();
            // Item from the latest next call, so remove knows which count to lower.
            T last = null;

            @Override
            public final void remove() {
                entries.remove();
                decrementCount(last);
            }

            @Override
            public final T next() {
                last = entries.next().item;
                return last;
            }

            @Override
            public final boolean hasNext() {
                return entries.hasNext();
            }
        };
    }

    @Override
    public final int hashCode() {
        // Combines the backing queue and the sequence counter, the same fields equals compares.
        return new HashCodeBuilder().append(queue).append(sequence).toHashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof UniqueBlockingQueue)) {
            return false;
        }
        UniqueBlockingQueue other = (UniqueBlockingQueue) obj;
        return new EqualsBuilder().append(this.queue, other.queue).append(this.sequence, other.sequence).isEquals();
    }

    /**
     * Pairs an item with the sequence number taken when it was wrapped. For example, on a new
     * queue, offering b, a, b gives numbers 0, 1, 2, and the entries leave as a(1), b(0), b(2).
     */
    private final class QueueEntry implements Comparable {

        private final long sequenceNumber;
        private final T item;

        public QueueEntry(T item) {
            // getAndIncrement gives each entry its own number, so no two entries compare as equal.
            this.sequenceNumber = sequence.getAndIncrement();
            this.item = item;
        }

        @Override
        public final String toString() {
            return item.toString();
        }

        @Override
        public final int hashCode() {
            int prime = 31;
            int result = 1;
            result = prime * result
                    + ((item == null) ? 0 : item.hashCode());
            result = prime * result
                    + (int) (sequenceNumber ^ (sequenceNumber >>> 32));
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            QueueEntry other = (QueueEntry) obj;
            if (item == null) {
                if (other.item != null) return false;
            } else if (!item.equals(other.item)) return false;
            if (sequenceNumber != other.sequenceNumber) return false;
            return true;
        }

        @Override
        public final int compareTo(Object obj) {
            QueueEntry other = (QueueEntry) obj;
            QueueEntry self = this;
            // CompareToBuilder puts a null item before non-null ones and otherwise casts the item
            // to Comparable, so queued items must be mutually comparable.
            return new CompareToBuilder().append(self.item, other.item)
                    .append(self.sequenceNumber, other.sequenceNumber)
                    .toComparison();
        }
    }
}
