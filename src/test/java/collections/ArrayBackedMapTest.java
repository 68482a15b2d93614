/*
 * Checks ArrayBackedMap's put, get, remove and bulk operations, and that its key, value and entry
 * views change the map they came from. The map keeps keys and values in one flat array.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.junit.Test;

public class ArrayBackedMapTest {
    /**
     * Fills keys k0 to k(count-1), each mapped to its index.
     */
    private static ArrayBackedMap<String, Integer> mapOf(int count) {
        ArrayBackedMap<String, Integer> map = new ArrayBackedMap<>();
        for (int i = 0; i < count; i++) {
            map.put("k" + i, i);
        }
        return map;
    }

    @Test
    public void putGetRemoveAndPutAll() {
        ArrayBackedMap<String, Integer> map = mapOf(20);
        assertEquals(20, map.size());
        assertEquals(Integer.valueOf(7), map.get("k7"));
        assertEquals(Integer.valueOf(7), map.put("k7", 70));
        assertEquals(Integer.valueOf(70), map.get("k7"));
        assertEquals(Integer.valueOf(3), map.remove("k3"));
        assertNull(map.get("k3"));
        assertNull(map.remove("k3"));
        // k19 is still found after k3's pair was removed.
        assertEquals(Integer.valueOf(19), map.get("k19"));

        Map<String, Integer> more = new HashMap<>();
        more.put("k0", 100);
        more.put("x", 1);
        map.putAll(more);
        // Worked: 19 entries after the remove, plus the new key x, makes 20; k0 only has its value
        // replaced.
        assertEquals(20, map.size());
        assertEquals(Integer.valueOf(100), map.get("k0"));
        assertTrue(map.containsValue(1));
        // keys at 2i, values at 2i+1
        assertEquals("k0", map.array[0]);
        // After putAll, k0 is still in the first pair, so overwriting a value leaves the key where
        // it was.
        assertEquals(100, map.array[1]);
    }

    @Test
    public void removeAllRemovesTheGivenKeys() {
        ArrayBackedMap<String, Integer> map = mapOf(4);
        // Returns true because some keys were removed; the absent key is ignored.
        assertTrue(map.removeAll(Arrays.asList("k1", "k2", "absent")));
        assertEquals(2, map.size());
        assertFalse(map.containsKey("k1"));
        assertFalse(map.removeAll(Arrays.asList("absent")));
    }

    @Test
    public void viewsWriteThrough() {
        ArrayBackedMap<String, Integer> map = mapOf(5);
        assertTrue(map.keySet().remove("k0"));
        assertFalse(map.containsKey("k0"));

        Iterator<Integer> values = map.values().iterator();
        while (values.hasNext()) {
            // Removing through the values iterator deletes the whole k2 entry.
            if (values.next() == 2) {
                values.remove();
            }
        }
        assertFalse(map.containsKey("k2"));
        // Five entries less k0 and k2 leaves three.
        assertEquals(3, map.size());

        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            entry.setValue(entry.getValue() * 10);
        }
        assertEquals(Integer.valueOf(10), map.get("k1"));
        assertEquals(Integer.valueOf(40), map.get("k4"));

        Iterator<Map.Entry<String, Integer>> entries = map.entrySet().iterator();
        entries.next();
        entries.remove();
        assertEquals(2, map.size());
        // The iterator's first entry was removed, and this shows k3 was not the one removed.
        assertTrue(map.keySet().contains("k3"));
        // Clearing the key view empties the map.
        map.keySet().clear();
        assertTrue(map.isEmpty());
    }
}
