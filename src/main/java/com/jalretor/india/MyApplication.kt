/*
 * Sets up process-wide services once at app start: multidex support as the base context attaches,
 * then Firebase offline persistence and the HTTP client.
 */
package com.jalretor.india

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.google.firebase.database.FirebaseDatabase
import networking.HttpRequest

class MyApplication : MultiDexApplication() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this@MyApplication)
    }

    override fun onCreate() {
        super.onCreate()
        // Must precede any other use of this database instance.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        HttpRequest.initialize(applicationContext)
    }
}
