// Stand-in for the Flutter engine's io.flutter.util.PathUtils (Flutter is not served): the
// app-private folder where the Flutter side keeps its files.
package io.flutter.util;

import android.content.Context;

public final class PathUtils {
    private PathUtils() {
    }

    public static String getDataDirectory(Context context) {
        return context.getDir("flutter", Context.MODE_PRIVATE).getPath();
    }
}
