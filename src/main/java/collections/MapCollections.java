/*
 * Builds live Set and Collection views over an index-addressed map whose subclass supplies size,
 * element access and mutation through the abstract hooks. Every view reads getSize and the
 * elements at each call instead of copying them, so views stay current after the map changes.
 * Iteration runs by index from 0 to size - 1. Removal through an iterator shifts later entries
 * down, and the iterator compensates for that.
 */
package collections;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The key, value and entry views of an array map. They read the map's array and write through to
 * it: removing through a view removes the entry, and an entry's setValue changes the map.
 */
abstract class MapCollections<K, V> {
    protected abstract int getSize();

    /**
     * Offset 0 reads the key of the entry at index, and offset 1 reads its value; the views rely
     * on that pairing.
     */
    protected abstract Object getArrayElement(int index, int offset);

    protected abstract int indexOfKey(Object key);

    protected abstract int indexOfValue(Object value);

    protected abstract void putEntry(K key, V value);

    protected abstract void removeAt(int index);

    protected abstract V setValueAt(int index, V value);

    protected abstract void clearMap();

    protected abstract Map<K, V> getMap();

    /** Removes from map every key in collection; true when the map changed. */
    public static <K, V> boolean removeAll(Map<K, V> map, Collection<?> collection) {
        // Detects a change by comparing sizes before and after, so keys that are absent from the
        // map or repeated in collection do not affect the result.
        int size = map.size();
        for (Object key : collection) {
            map.remove(key);
        }
        return size != map.size();
    }

    /** Walks the entries by index; remove() takes the last returned entry out of the map. */
    private abstract class IndexIterator<T> implements Iterator<T> {
        /**
         * -1 means next() has not been called yet; hasNext checks index + 1 against the current
         * size.
         */
        int index = -1;
        boolean canRemove;

        @Override
        public boolean hasNext() {
            return index + 1 < getSize();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            index++;
            canRemove = true;
            return element(index);
        }

        abstract T element(int index);

        @Override
        public void remove() {
            // remove is allowed once per next(); a second call, or one before any next(), throws.
            if (!canRemove) {
                throw new IllegalStateException();
            }
            // After removeAt, the following entry moves into this slot, so stepping index back one
            // makes the next call to next() return it. With A, B, C: next gives A at 0, remove
            // drops A and sets index to -1, and next then gives B, now at 0.
            removeAt(index--);
            canRemove = false;
        }
    }

    /**
     * Holds a position, not a key. Each call reads the slot at that index, so once an earlier
     * entry is removed, the entry shows whatever moved into that slot.
     */
    private final class ArrayEntry implements Map.Entry<K, V> {
        private final int index;

        ArrayEntry(int index) {
            this.index = index;
        }

        @SuppressWarnings("unchecked")
        @Override
        public K getKey() {
            return (K) getArrayElement(index, 0);
        }

        @SuppressWarnings("unchecked")
        @Override
        public V getValue() {
            return (V) getArrayElement(index, 1);
        }

        @Override
        public V setValue(V value) {
            return setValueAt(index, value);
        }
    }

    /**
     * The entry set leaves contains and remove to the inherited AbstractCollection code, which
     * goes through the iterator; size and clear go straight to the map.
     */
    Set<Map.Entry<K, V>> getEntrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new IndexIterator<Map.Entry<K, V>>() {
                    @Override
                    Map.Entry<K, V> element(int index) {
                        return new ArrayEntry(index);
                    }
                };
            }

            @Override
            public int size() {
                return getSize();
            }

            @Override
            public void clear() {
                clearMap();
            }
        };
    }

    Set<K> getKeySet() {
        return new AbstractSet<K>() {
            @SuppressWarnings("unchecked")
            @Override
            public Iterator<K> iterator() {
                return new IndexIterator<K>() {
                    @Override
                    K element(int index) {
                        return (K) getArrayElement(index, 0);
                    }
                };
            }

            @Override
            public int size() {
                return getSize();
            }

            @Override
            public boolean contains(Object key) {
                return indexOfKey(key) >= 0;
            }

            // Looks the key up once; when it is absent, this returns false and leaves the map
            // unchanged.
            @Override
            public boolean remove(Object key) {
                int index = indexOfKey(key);
                if (index < 0) {
                    return false;
                }
                removeAt(index);
                return true;
            }

            @Override
            public void clear() {
                clearMap();
            }
        };
    }

    Collection<V> getValues() {
        return new AbstractCollection<V>() {
            @SuppressWarnings("unchecked")
            @Override
            public Iterator<V> iterator() {
                return new IndexIterator<V>() {
                    @Override
                    V element(int index) {
                        return (V) getArrayElement(index, 1);
                    }
                };
            }

            @Override
            public int size() {
                return getSize();
            }

            // Only contains uses indexOfValue. Removing a value goes through the inherited
            // iterator-based code, which drops the first matching entry.
            @Override
            public boolean contains(Object value) {
                return indexOfValue(value) >= 0;
            }

            @Override
            public void clear() {
                clearMap();
            }
        };
    }
}
