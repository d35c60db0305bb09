/*
 * Forwards every Iterator call to the wrapped iterator by delegation.
 */
package app.readonly

class ReadOnlyIterator<out E>(delegate: Iterator<E>) : Iterator<E> by delegate
