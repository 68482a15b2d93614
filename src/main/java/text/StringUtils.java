package text;

import kotlin.text.StringsKt;

/**
 * kotlin.text.StringsKt under the name the Java files use. The methods with a mask take Kotlin's
 * defaults for the parameters whose bit is set (bit i = the i-th parameter after the receiver).
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return contains(text, other, (mask & 2) == 0 && ignoreCase);
    }

    public static int indexOf(CharSequence text, String other, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.indexOf(text, other, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) == 0 && ignoreCase);
    }

    public static int indexOfString(CharSequence text, String other, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return indexOf(text, other, startIndex, ignoreCase, mask, marker);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static String replace(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.replace(text, oldValue, newValue, (mask & 4) == 0 && ignoreCase);
    }

    public static String replace$default(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return replace(text, oldValue, newValue, ignoreCase, mask, marker);
    }
}
