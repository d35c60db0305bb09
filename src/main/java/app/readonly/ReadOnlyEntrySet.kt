/*
 * Presents a set of map entries whose iterator wraps each entry in ReadOnlyMapEntry. Callers
 * therefore get entries that expose only key and value, not the delegate's own entry objects.
 */
package app.readonly

class ReadOnlyEntrySet<K, V>(delegate: Set<Map.Entry<K, V>>) :
    ReadOnlyCollection<Map.Entry<K, V>>(delegate),
    Set<Map.Entry<K, V>> {

    private val entries: Set<Map.Entry<K, V>> = delegate

    /**
     * Membership is answered by ReadOnlyCollection.
     */
    override fun contains(element: Map.Entry<K, V>): Boolean =
        super.contains(element)

    override fun iterator(): Iterator<Map.Entry<K, V>> =
        ReadOnlyEntryIterator(iterator = this.entries.iterator())

    private class ReadOnlyEntryIterator<K, V>(private val iterator: Iterator<Map.Entry<K, V>>) :
        Iterator<Map.Entry<K, V>> {

        override fun hasNext(): Boolean = iterator.hasNext()

        override fun next(): Map.Entry<K, V> = ReadOnlyMapEntry(iterator.next())
    }
}
