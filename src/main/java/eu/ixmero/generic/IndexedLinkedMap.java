/*
 * Extends LinkedHashMap with lookup by position and with renaming a key in place. When
 * GlobalContext.isStudio() is true, a bounded cache maps each looked-up position to its entry. The
 * overridden put, putAll, both remove variants, clear and removeEldestEntry empty that cache
 * before delegating, so a cached position cannot outlive those changes. Every public method locks
 * the map itself.
 */
package eu.ixmero.generic;

import eu.ixmero.context.GlobalContext;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class IndexedLinkedMap<K, V> extends LinkedHashMap<K, V> {
   private static final long serialVersionUID = 1L;
   /**
    * Null outside the studio, so lookups are never cached there; otherwise it keeps up to 1000
    * positions and evicts the least recently used.
    */
   private final transient org.apache.commons.collections4.map.LRUMap<Integer, Map.Entry<K, V>> indexCache;

   public IndexedLinkedMap() {
      this.indexCache = GlobalContext.isStudio()
            ? new org.apache.commons.collections4.map.LRUMap<>(1000)
            : null;
   }

   private synchronized void clearIndexCache() {
      if (this.indexCache != null) {
         this.indexCache.clear();
      }

   }

   public final synchronized boolean renameKey(K oldKey, K newKey) {
      return this.renameKeyInternal(oldKey, newKey, null);
   }

   /**
    * A null newKey turns the rename into a removal, which returns true only if the old key mapped
    * to a non-null value. Otherwise the map is copied, cleared and refilled in its old order, so
    * the renamed key keeps its slot. {a:1,b:2,c:3} renamed b→x becomes {a:1,x:2,c:3}. Renaming b→c
    * gives put(c,2) and then put(c,3), which leaves {a:1,c:3}.
    */
   private synchronized boolean renameKeyInternal(K oldKey, K newKey, V value) {
      if (newKey == null) {
         return this.remove(oldKey) != null;
      } else {
         boolean renamed = false;
         LinkedHashMap copy = new LinkedHashMap(this);
         this.clear();
         Iterator iterator = copy.entrySet().iterator();

         // rebuild the map in the same order, swapping the key in place
         while (iterator.hasNext()) {
            Map.Entry entry;
            if ((entry = (Map.Entry) iterator.next()).getKey().equals(oldKey)) {
               this.put(newKey, (V) entry.getValue());
               renamed = true;
            } else {
               this.put((K) entry.getKey(), (V) entry.getValue());
            }
         }

         return renamed;
      }
   }

   /**
    * CollectionUtils.get walks the entry set up to index, so each uncached lookup costs linear
    * time. An index outside [0, size) throws IndexOutOfBoundsException.
    */
   public final synchronized Map.Entry<K, V> getEntryAt(int index) {
      if (this.indexCache == null) {
         return org.apache.commons.collections4.CollectionUtils.get(this, index);
      } else {
         // The first lookup of a position stores its entry. Later lookups of that position skip
         // the walk until the next mutation clears the cache.
         if (!this.indexCache.containsKey(index)) {
            this.indexCache.put(index, org.apache.commons.collections4.CollectionUtils.get(this, index));
         }

         return this.indexCache.get(index);
      }
   }

   public final synchronized K getKeyAt(int index) {
      Map.Entry entry;
      return (entry = this.getEntryAt(index)) != null ? (K) entry.getKey() : null;
   }

   @Override
   public final synchronized void clear() {
      this.clearIndexCache();
      super.clear();
   }

   @Override
   protected final synchronized boolean removeEldestEntry(Map.Entry<K, V> eldest) {
      this.clearIndexCache();
      return super.removeEldestEntry(eldest);
   }

   @Override
   public final synchronized V put(K key, V value) {
      this.clearIndexCache();
      return super.put(key, value);
   }

   @Override
   public final synchronized void putAll(Map<? extends K, ? extends V> map) {
      this.clearIndexCache();
      super.putAll(map);
   }

   @Override
   public final synchronized V remove(Object key) {
      this.clearIndexCache();
      return super.remove(key);
   }

   @Override
   public final synchronized boolean remove(Object key, Object value) {
      this.clearIndexCache();
      return super.remove(key, value);
   }
}
