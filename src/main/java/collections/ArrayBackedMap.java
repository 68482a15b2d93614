/*
 * A Map whose entries live in MapStorage, with entry, key and value views served by one
 * MapCollections adapter that forwards to this map. The adapter reads keys and values from a
 * single interleaved array: entry i keeps its key at 2i and its value at 2i+1. Edits made through
 * the views go back through put, removeAt, setValueAt and clear, so the views and the map share
 * the same storage.
 */
package collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayBackedMap<K, V> extends MapStorage<K, V> implements Map<K, V> {
    /**
     * Created on first use by getCollections and then reused, so every view call goes through one
     * adapter.
     */
    MapCollections<K, V> collections;

    public ArrayBackedMap() {
    }

    public ArrayBackedMap(int capacity) {
        super(capacity);
    }

    public ArrayBackedMap(MapStorage map) {
        super(map);
    }


    private MapCollections<K, V> getCollections() {
        if (collections == null) {
            collections = new MapCollections<K, V>() {
                @Override
                protected int getSize() {
                    return ArrayBackedMap.this.size;
                }

                // offset 0 selects the key, offset 1 the value
                @Override
                protected Object getArrayElement(int index, int offset) {
                    // Example: index 3 with offset 1 reads array[7], the value of the fourth
                    // entry; with offset 0 it reads array[6], that entry's key.
                    return ArrayBackedMap.this.array[(index << 1) + offset];
                }

                @Override
                protected int indexOfKey(Object key) {
                    return ArrayBackedMap.this.indexOfKey(key);
                }

                @Override
                protected int indexOfValue(Object value) {
                    return ArrayBackedMap.this.indexOfValue(value);
                }

                @Override
                protected void putEntry(K key, V value) {
                    ArrayBackedMap.this.put(key, value);
                }

                @Override
                protected void removeAt(int index) {
                    ArrayBackedMap.this.removeAt(index);
                }

                @Override
                protected V setValueAt(int index, V newValue) {
                    return ArrayBackedMap.this.setValueAt(index, newValue);
                }

                @Override
                protected void clearMap() {
                    ArrayBackedMap.this.clear();
                }

                @Override
                protected Map<K, V> getMap() {
                    return ArrayBackedMap.this;
                }
            };
        }
        return collections;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return getCollections().getEntrySet();
    }

    @Override
    public Set<K> keySet() {
        return getCollections().getKeySet();
    }

    /**
     * Removes from this map according to the given collection, using the shared MapCollections
     * helper with this map as the target.
     */
    public boolean removeAll(Collection<?> collection) {
        return MapCollections.removeAll(this, collection);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Grows the storage once for the case where every incoming key is new. Keys already
        // present are overwritten by put and leave spare room.
        ensureCapacity(size + map.size());
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Collection<V> values() {
        return getCollections().getValues();
    }
}
