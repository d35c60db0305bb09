package com.jalretor.india

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import coders.hub.daily.game.R

import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson

import utils.AppUtils

import org.json.JSONArray
import org.json.JSONException

class SplashActivity : AppCompatActivity() {
    private val tag: String = SplashActivity::class.java.simpleName
    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()
    private var sharedPreferences: SharedPreferences? = null
    private var pendingUrl: String? = null
    private var appDataListener: ValueEventListener? = null

    /**
     * AppLovin (MAX) SDK as Mediation
     */
    private fun initAppLovin() {
        AppLovinSdk.getInstance(this).mediationProvider = AppLovinMediationProvider.MAX

        // Initialize the AppLovin SDK
        AppLovinSdk.initializeSdk(this) { configuration: AppLovinSdkConfiguration? ->
            // Nothing to do once the SDK is initialized
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val myRef = database.reference
        sharedPreferences = getSharedPreferences(AppUtils.prefsName(), MODE_PRIVATE)
        // Called on every launch, so the first-run flag is already false before MainActivity reads
        // it.
        AppUtils.setFirstRun(false)
        if (!AppUtils.isNetworkAvailable(this)) ( Toast.makeText(this, this.getString(R.string.no_network_bar_text), Toast.LENGTH_LONG)).show()
        //get Pending Intent.
        if (intent.extras != null) pendingUrl = intent.getStringExtra("url")
        // AppLovin (MAX) SDK as Mediation
        initAppLovin()
        // addValueEventListener keeps firing on every later change until the listener removes
        // itself once it has opened MainActivity; the parse runs on the main thread before
        // navigating.
        myRef.child("radio_data").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val valueParser = Gson()
                // Gson turns the snapshot's maps and lists back into JSON text so org.json can
                // parse it; the same text is cached for offline use.
                val jsonString = valueParser.toJson(dataSnapshot.value)
                val prefsEditor = sharedPreferences!!.edit()
                try {
                    // Only a JSON array is cached and moves on to MainActivity; any other shape
                    // throws here, keeps the cache and leaves the splash screen showing.
                    AppUtils.saveRadios(JSONArray(jsonString))
                    prefsEditor.putString("radio_data", jsonString).apply()
                    val mainIntent = Intent(this@SplashActivity, MainActivity::class.java)
                    //put Pending Intent.
                    if (pendingUrl != null) {
                        mainIntent.putExtra("url", pendingUrl)
                    }
                    startActivity(mainIntent)
                    finish()
                    myRef.child("radio_data").removeEventListener(this)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@SplashActivity, getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.w(tag, "Failed to read value.", databaseError.toException())
                // The empty string stands for "nothing cached"; with no cache the splash stays
                // open, says so and does not navigate.
                val savedRadios = sharedPreferences!!.getString("radio_data", "")
                if (savedRadios != "") {
                    try {
                        AppUtils.saveRadios(JSONArray(savedRadios))
                        val mainIntent = Intent(this@SplashActivity, MainActivity::class.java)
                        //put Pending Intent.
                        if (pendingUrl != null) {
                            mainIntent.putExtra("url", pendingUrl)
                        }
                        startActivity(mainIntent)
                        finish()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    Toast.makeText(this@SplashActivity, getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                }
            }
        })
        appDataListener = myRef.child("app_data").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val valueParser = Gson()
                val jsonString = valueParser.toJson(dataSnapshot.value)
                try {
                    val appData = JSONArray(jsonString)
                    // Only the first element of app_data is read; a missing key or an empty array
                    // throws and stops the settings after that point from being set.
                    val jObject = appData.getJSONObject(0)
                    AppUtils.setAppLink(jObject.getString("app_link"))
                    AppUtils.setVersionCode(jObject.getInt("version_code"))
                    AppUtils.setUpdateText(jObject.getString("update_text"))
                    AppUtils.setBlockedUrls(jObject.getString("blocked_urls"))
                    AppUtils.setSharedUrls(jObject.getString("shared_urls"))
                    AppUtils.setRecommendedText(jObject.getString("recommended_text"))
                    AppUtils.setRecommendedGames(jObject.getJSONArray("recommended_games"))
                    AppUtils.setRedeemCoins(jObject.getJSONArray("redeem_coins"))
                    AppUtils.setSlideBanner(jObject.getJSONArray("slide_banner"))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.w(tag, "Failed to read value.", databaseError.toException())
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Going offline is delayed so that reads still running after this screen closes can finish
        // first; the app_data listener is removed then too.
        Handler().postDelayed({
            appDataListener?.let { database.reference.child("app_data").removeEventListener(it) }
            database.goOffline()
        }, 6000)
    }

}
