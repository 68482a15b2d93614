package c7

/** The continuation that an interceptor wraps: Kotlin's own. */
public typealias d_2<T> = kotlin.coroutines.Continuation<T>
