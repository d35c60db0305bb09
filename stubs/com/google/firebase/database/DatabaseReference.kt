// Replacement for the Firebase realtime database (not served by any registry): a path into the
// database file.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File

class DatabaseReference internal constructor(private val path: List<String>) {

    fun child(name: String): DatabaseReference = DatabaseReference(path + name.split("/"))

    // The file is read once, so a listener hears one answer, unless it is removed before that.
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        // Firebase calls onDataChange again on every later change; this stub never answers twice.
        val file = File(System.getProperty("database.file", "stubs/database.json"))
        listening.add(listener)
        Handler(Looper.getMainLooper()).post {
            if (!listening.remove(listener)) return@post
            val value = try {
                path.fold(JSONTokener(file.readText()).nextValue()) { node, key -> (node as? JSONObject)?.opt(key) }
            } catch (e: Exception) {
                listener.onCancelled(DatabaseError("cannot read ${file.path}: ${e.message}"))
                return@post
            }
            listener.onDataChange(DataSnapshot(toValue(value)))
        }
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        listening.remove(listener)
    }

    // JSON objects become maps and arrays lists; whole numbers are longs, others doubles.
    private fun toValue(node: Any?): Any? = when (node) {
        is JSONObject -> node.keys().asSequence().associateWith { toValue(node.get(it)) }
        is JSONArray -> (0 until node.length()).map { toValue(node.get(it)) }
        is Int -> node.toLong()
        JSONObject.NULL -> null
        else -> node
    }

    private companion object {
        val listening = HashSet<ValueEventListener>()
    }
}
