package collections;

import java.util.Map;
import kotlin.collections.MapsKt;

/** Map helpers of the Kotlin runtime, under the name the app's Java code uses. */
public final class MapUtils {
    private MapUtils() {
    }

    /** The value stored under key; throws NoSuchElementException when the key is missing. */
    public static <K, V> V getValue(Map<K, ? extends V> map, K key) {
        return MapsKt.getValue(map, key);
    }
}
