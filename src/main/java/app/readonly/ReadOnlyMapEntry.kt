/*
 * Wraps a map entry and reads its key and value from it on each access.
 */
package app.readonly

class ReadOnlyMapEntry<K, V>(delegate: Map.Entry<K, V>) : Map.Entry<K, V> {

    private val entry: Map.Entry<K, V> = delegate

    override val key: K
        get() = entry.key

    override val value: V
        get() = entry.value
}
