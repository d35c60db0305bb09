// Replacement for the Firebase realtime database (not served by any registry): why a read failed.
package com.google.firebase.database

class DatabaseError internal constructor(val message: String) {
    fun toException(): DatabaseException = DatabaseException(message)
}

class DatabaseException(message: String) : RuntimeException(message)
