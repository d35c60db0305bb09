// Replacement for the Firebase realtime database (not served by any registry): the value at a path.
package com.google.firebase.database

class DataSnapshot internal constructor(val value: Any?)
