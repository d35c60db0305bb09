// Replacement for the Firebase realtime database (not served by any registry): the content is
// read from the JSON file named by the system property "database.file" (default
// stubs/database.json) and handed to listeners on the main thread, as the real client does.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    val reference: DatabaseReference
        get() = DatabaseReference(emptyList())

    // A file has no cache to keep and no connection to drop: both calls change nothing.
    fun setPersistenceEnabled(enabled: Boolean) {}

    fun goOffline() {}

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
