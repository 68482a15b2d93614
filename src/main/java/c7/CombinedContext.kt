package c7

import java.io.Serializable

/**
 * Left-leaning chain where element is the newest entry and left holds the rest, so a chain holds
 * at least two elements.
 */
class CombinedContext(
    private val left: CoroutineContext,
    private val element: CoroutineContext.Element
) : CoroutineContext, Serializable {

    /**
     * This is true only when the element found under its own key is equal to it. A different
     * element under the same key does not count.
     */
    private fun contains(element: CoroutineContext.Element): Boolean {
        return get(element.key) == element
    }

    /**
     * Returns `true` if defined elements in this context form a contiguous subset of this [context] chain,
     * starting from [context]'s element and down its left tail.
     * More concretely, if this combined context consists of `n` elements `[e1, ..., en]`, then this function
     * returns `true` only if this context can be represented as `n` nested contexts `[en, e(n-1), ..., e1]`.
     */
    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The end of a chain is expected to be a single Element; anything else fails this
                // cast.
                return contains(next as CoroutineContext.Element)
            }
        }
    }

    // Number of elements in this chain
    private fun size(): Int {
        var cur = this
        var size = 2
        while (true) {
            // Counting starts at 2 because the innermost left is one element, not a chain.
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    /**
     * Equal sizes plus every element found under its key make two chains equal regardless of
     * order.
     */
    override fun equals(other: Any?): Boolean {
        // other.containsAll(this) walks this chain and looks each element up in other. Together
        // with the size check, this makes equality independent of order.
        return this === other || other is CombinedContext &&
                other.size() == size() &&
                other.containsAll(this)
    }

    /**
     * Unrolled, this is the sum of all element hashes, so it ignores order just as equals does.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    /**
     * The left side is folded first, so elements arrive oldest first. For a chain of A then B, the
     * operation sees A and then B.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this
        while (true) {
            // The walk goes from newest to oldest and returns the first element under the key.
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The innermost left is a single element, which answers only for its own key.
                return next[key]
            }
        }
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // The key sits in the newest position, so dropping it just returns left.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // An absent key keeps the same instance, so callers can compare with ===.
            newLeft === left -> this
            // A single survivor is returned bare rather than wrapped in a chain.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    /**
     * Elements print oldest first, so a chain of A then B prints as [A, B].
     */
    override fun toString(): String = "[" + fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else "$acc, $element"
    } + "]"
}
