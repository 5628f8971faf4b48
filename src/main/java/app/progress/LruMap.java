/*
 * Holds at most 32 entries and drops the eldest after an insert goes past that. With
 * accessOrder true, the eldest is the least recently accessed entry.
 */
package app.progress;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap extends LinkedHashMap<String, Integer> {
    
    public LruMap(int initialCapacity,float loadFactor,boolean accessOrder){super(initialCapacity,loadFactor,accessOrder);}
    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
      final int maxEntries=32;
      return size() > maxEntries;
    }
  }
