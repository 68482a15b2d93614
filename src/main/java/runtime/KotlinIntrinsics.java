package runtime;

import kotlin.jvm.internal.Intrinsics;

/** The Kotlin runtime's null checks (kotlin.jvm.internal.Intrinsics) under the name the Java files use. */
public final class KotlinIntrinsics {
    private KotlinIntrinsics() {
    }

    public static void checkNotNullParameter(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }
}
