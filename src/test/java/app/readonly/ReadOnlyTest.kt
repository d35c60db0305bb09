/*
 * Checks the read-only wrappers. They read through to the collection they wrap and cannot be cast
 * to Kotlin's mutable interfaces. Adding through java.util.Set throws. toByteString keeps its own
 * copy of the bytes.
 */
package app.readonly

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReadOnlyTest {
    /**
     * linkedMapOf keeps insertion order, so the first entry is "a" to 1.
     */
    private val map = linkedMapOf("a" to 1, "b" to 2)

    @Test
    fun setsAndIteratorsReadTheDelegateButRefuseMutableCasts() {
        val set = ReadOnlySet(mutableSetOf("x", "y"))
        assertEquals(2, set.size)
        assertTrue(set.contains("x") && set.containsAll(listOf("x", "y")))
        assertEquals(listOf("x", "y"), set.iterator().asSequence().toList())
        assertNull(set as? MutableSet<String>)
        assertNull(set.iterator() as? MutableIterator<String>)
        assertNull(ReadOnlyListIterator(mutableListOf(1).listIterator()) as? MutableListIterator<Int>)
        // Casting to the Java interface compiles, so this checks at run time that add throws
        // instead of changing the set.
        assertFalse(runCatching { (set as java.util.Set<String>).add("z") }.isSuccess)
        assertEquals(setOf("x", "y"), set.toSet())
    }

    @Test
    fun entrySetHandsOutReadOnlyEntries() {
        val entries = ReadOnlyEntrySet(map.entries)
        assertTrue(entries.contains(map.entries.first()))
        val entry = entries.iterator().next()
        assertEquals("a" to 1, entry.key to entry.value)
        assertNull(entry as? MutableMap.MutableEntry<String, Int>)
        assertNull(entries as? MutableSet<Map.Entry<String, Int>>)
        // The wrapper reads the live map, so this later put shows through its entries.
        map["a"] = 5
        assertEquals(5, entries.first().value)
    }

    @Test
    fun toByteStringCopiesTheBytes() {
        val bytes = byteArrayOf(1, 2, 3)
        val copy = bytes.toByteString()
        bytes[0] = 9
        assertEquals(listOf<Byte>(1, 2, 3), copy.toByteArray().toList())
    }
}
