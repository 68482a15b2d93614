/*
 * Stores keys and values interleaved in one array and finds entries by a linear scan with
 * Objects.equals. Null keys and values are therefore allowed, and lookups take time proportional
 * to size. Slots at and past size << 1 are kept null.
 */
package collections;

import java.util.Objects;

/**
 * The array storage behind ArrayBackedMap: entry i has its key at array[2i] and its value at
 * array[2i+1]; size counts the entries.
 */
public class MapStorage<K, V> {
    Object[] array;
    int size;

    public MapStorage() {
        array = new Object[0];
    }

    public MapStorage(int capacity) {
        // capacity counts entries, so the array gets two slots per entry.
        array = new Object[capacity << 1];
    }

    public MapStorage(MapStorage map) {
        // Sizes the new array to exactly the source's entry count and copies only the used pairs;
        // a null source gives an empty storage.
        this(map == null ? 0 : map.size);
        if (map != null) {
            System.arraycopy(map.array, 0, array, 0, map.size << 1);
            size = map.size;
        }
    }

    public void ensureCapacity(int capacity) {
        // Only grows, and copies just the used pairs into the new array.
        if (array.length < capacity << 1) {
            Object[] grown = new Object[capacity << 1];
            System.arraycopy(array, 0, grown, 0, size << 1);
            array = grown;
        }
    }

    public int indexOfKey(Object key) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(array[i << 1], key)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfValue(Object value) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(array[(i << 1) + 1], value)) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int index = indexOfKey(key);
        // null means either that the key is absent or that it maps to null; containsKey tells the
        // two apart.
        return index >= 0 ? (V) array[(index << 1) + 1] : null;
    }

    public V put(K key, V value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            return setValueAt(index, value);
        }
        // When full, the storage grows to max(4, size * 2) entries: 0 entries become room for 4 (8
        // slots), and 4 entries become room for 8 (16 slots).
        if (array.length < (size + 1) << 1) {
            ensureCapacity(Math.max(4, size * 2));
        }
        array[size << 1] = key;
        array[(size << 1) + 1] = value;
        size++;
        return null;
    }

    /**
     * index must be below size.
     */
    @SuppressWarnings("unchecked")
    public V setValueAt(int index, V value) {
        V old = (V) array[(index << 1) + 1];
        array[(index << 1) + 1] = value;
        return old;
    }

    public V remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    @SuppressWarnings("unchecked")
    public V removeAt(int index) {
        V old = (V) array[(index << 1) + 1];
        // Shifts every later pair down by one pair. Removing index 0 of 3 entries moves slots 2..5
        // to 0..3, then the old last pair at 4..5 is nulled so the array keeps no stale
        // references.
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
        size--;
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
        return old;
    }

    public void clear() {
        // Nulls every slot but keeps the array, so the capacity stays.
        java.util.Arrays.fill(array, null);
        size = 0;
    }
}
