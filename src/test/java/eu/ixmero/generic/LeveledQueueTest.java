/*
 * Checks the order in which LeveledQueue serves entries. Entries come from the highest level down,
 * and an entry already queued at its level is not added twice. Re-adding an entry whose level has
 * risen moves it up, and moveAllToFront puts the given entries ahead of the others.
 */
package eu.ixmero.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.controller.Sized;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LeveledQueueTest {
    private static final class Entry implements Sized {
        private final String name;
        private int level;

        Entry(String name, int level) {
            this.name = name;
            this.level = level;
        }

        @Override
        public int size() {
            // The queue reads an entry's level through Sized.size, so changing level and re-adding
            // moves the entry.
            return level;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Test
    void servesHighestLevelFirstAndRaisesRequeuedEntries() {
        LeveledQueue<Entry> queue = new LeveledQueue<>(3);
        Entry a = new Entry("a", 0);
        Entry b = new Entry("b", 1);
        Entry c = new Entry("c", 0);
        queue.addEntry(a);
        queue.addEntry(b);
        queue.addEntry(c);
        queue.addEntry(a); // already queued at its level: not twice
        c.level = 2;
        queue.addEntry(c); // raised: leaves level 0

        assertEquals(3, queue.size());
        assertEquals("[c, b, a]", queue.drainAll().toString());

        Entry d = new Entry("d", 0);
        queue.addEntry(a);
        queue.addEntry(d);
        queue.moveAllToFront(Arrays.asList(d));
        assertEquals(d, queue.take());
        assertEquals(a, queue.take());
    }
}
