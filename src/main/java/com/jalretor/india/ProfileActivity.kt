/*
 * Shows a profile, either the signed-in user's from stored preferences or another user's from
 * intent extras, then loads that user's history list. onCreate picks the source from the
 * main_profile extra, fills in the image, name and balance, and passes an app id to loadHistory.
 * loadHistory posts that id behind a cancelable progress dialog and hands the dialog and activity
 * to HistoryListener. The listener dismisses the dialog and then either fills the recycler view or
 * shows a toast.
 */
package com.jalretor.india

import app.adapters.HistoryAdapter
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coders.hub.daily.game.R
import ui.ViewIds
import org.json.JSONObject
import utils.AppUtils
import com.bumptech.glide.Glide
import common.Priority
import error.ApiError
import listener.ResponseListener
import networking.HttpRequest

class ProfileActivity : AppCompatActivity() {
    private lateinit var preferences: SharedPreferences
    private fun loadHistory(appId: String) {
        val progressDialog = ProgressDialog(this)
        // The user can cancel the dialog; the request keeps running, and the listener still calls
        // dismiss when it finishes.
        progressDialog.setCancelable(true)
        progressDialog.setMessage(resources.getString(R.string.please_wait))
        progressDialog.show()
        HttpRequest
            .post(AppUtils.profileUrl())
            .addParam("app_id", appId)
            .setTag("test")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(HistoryListener(progressDialog, this))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_top_fade, R.anim.slide_out_bottom_fade)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
        // This is only a warning; the profile still fills in and the history request is still
        // sent.
        if (!AppUtils.isNetworkAvailable(this)) Toast.makeText(this, getString(R.string.no_network_bar_text), Toast.LENGTH_LONG).show()
        preferences = getSharedPreferences(AppUtils.prefsName(), MODE_PRIVATE)
        var appId: String? = null
        // For the own profile, the app id is the stored user_id as text ("0" when none is stored),
        // and the balance is coins/1000, so 1500 coins shows "1.5 $".
        if (intent.getBooleanExtra("main_profile", false)) {
            Glide.with(this).load(preferences.getString("image", "")).placeholder(R.drawable.fallback).error(R.drawable.fallback).into(findViewById<ImageView>(ViewIds.profileImage))
            findViewById<TextView>(ViewIds.nameText).setText(preferences.getString("name", ""))
            appId = preferences.getLong("user_id", 0).toString()
            findViewById<TextView>(ViewIds.balanceText).setText((preferences.getInt("coins", 0).toDouble() / 1000).toString() + " $")
        } else {
            Glide.with(this).load(intent.getStringExtra("image")).placeholder(R.drawable.fallback).error(R.drawable.fallback).into(findViewById<ImageView>(ViewIds.profileImage))
            findViewById<TextView>(ViewIds.nameText).setText(intent.getStringExtra("name"))
            findViewById<TextView>(ViewIds.onlineText).setText(intent.getStringExtra("online"))
            // Here coins arrives as a string extra: "2500" shows "2.5 $", and when the extra is
            // missing coinValue is null and the text reads "null $".
            val coins = intent.getStringExtra("coins")
            val coinValue = coins?.toDouble()?.div(1000)
            findViewById<TextView>(ViewIds.balanceText).setText("$coinValue $")
            // toString on a missing extra yields "null", so appId is non-null on both branches and
            // the !! below holds.
            appId = intent.getStringExtra("app_id").toString()
        }
        loadHistory(appId!!)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Holds the dialog and the activity so the callback can close one and reach the other's views
     * and strings.
     */
    internal class HistoryListener(
        private val progressDialog: ProgressDialog,
        private val activity: ProfileActivity
    ) : ResponseListener {
        /**
         * Dismisses first so the dialog closes on either outcome; success 1 means the array key
         * holds the rows handed to HistoryAdapter.
         */
        override fun onSuccess(response: JSONObject) {
            progressDialog.dismiss()
            if (response.getInt("success") == 1) {
                val array = response.getJSONArray("array")
                activity.findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
                activity.findViewById<RecyclerView>(ViewIds.recyclerView).setLayoutManager(LinearLayoutManager(activity))
                activity.findViewById<RecyclerView>(ViewIds.recyclerView).setAdapter(HistoryAdapter(array, activity))
            } else Toast.makeText(activity, activity.getString(R.string.no_history_found), Toast.LENGTH_SHORT).show()
        }

        /**
         * On a failed request the list stays empty and only a toast explains it.
         */
        override fun onError(error: ApiError) {
            Toast.makeText(activity, activity.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            progressDialog.dismiss()
        }
    }
}
