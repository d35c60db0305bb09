/*
 * Forwards every ListIterator call, in both directions, to the wrapped iterator.
 */
package app.readonly

class ReadOnlyListIterator<out E>(delegate: ListIterator<E>) : ListIterator<E> by delegate
