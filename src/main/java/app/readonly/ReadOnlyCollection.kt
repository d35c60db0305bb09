package app.readonly

/**
 * A Collection view over its delegate; it implements only the read-only Collection, and its
 * iterator is a ReadOnlyIterator, so no caller can mutate the delegate through it.
 */
open class ReadOnlyCollection<E>(private val delegate: Collection<E>) : Collection<E> {

    override val size: Int
        get() = delegate.size

    override fun contains(element: E): Boolean = delegate.contains(element)

    override fun containsAll(elements: Collection<E>): Boolean = delegate.containsAll(elements)

    override fun isEmpty(): Boolean = delegate.isEmpty()

    override fun iterator(): Iterator<E> = ReadOnlyIterator(delegate.iterator())

    /**
     * Equality and hash are the delegate's, so the view matches whatever the delegate matches.
     */
    override fun equals(other: Any?): Boolean = delegate == other

    override fun hashCode(): Int = delegate.hashCode()

    override fun toString(): String = delegate.toString()
}
