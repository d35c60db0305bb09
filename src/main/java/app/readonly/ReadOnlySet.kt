/*
 * Presents a ReadOnlyCollection over the given collection as a Set, with no members of its own.
 */
package app.readonly

class ReadOnlySet<E>(delegate: Collection<E>) : ReadOnlyCollection<E>(delegate), Set<E>
