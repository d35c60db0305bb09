/*
 * Shows one of two histories depending on the boolean "tr_flag" intent extra. When it is true, the
 * screen shows the saved coin balance, its money value and today's date, and lists records stored
 * as a JSON array in shared preferences. When it is false or absent, the screen posts the saved
 * "main_id" to the history URL, and HistoryCallback fills the list. Both branches read prefs, so
 * it must be assigned first. A banner ad is added unless the "remove_ads" preference or
 * AppUtils.isAdsDisabled() turns it off, and it is destroyed with the activity.
 */
package com.jalretor.india

import app.adapters.HistoryAdapter
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coders.hub.daily.game.R
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import networking.HttpRequest
import org.json.JSONArray
import common.Priority
import ui.ViewIds
import utils.AppUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class History : AppCompatActivity() {

    /**
     * Stays null when ads are off, which is why onDestroy checks it before destroying.
     */
    private var adView: MaxAdView? = null
    /**
     * Assigned in onCreate before loadHistory, fetchHistory or the ad check read it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }

        // Only a warning: the screen still loads and the request is still started without a
        // network.
        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.no_network_bar_text), Toast.LENGTH_LONG).show()
        }

        prefs = getSharedPreferences(AppUtils.prefsName(), 0)

        if (intent.getBooleanExtra("tr_flag", false)) {
            findViewById<TextView>(ViewIds.titleText).text = getString(R.string.my_earning_1)
            loadHistory()
            val llInfo = findViewById<LinearLayout>(ViewIds.earningLayout)
            llInfo.visibility = View.VISIBLE
            val coins    = prefs.getInt("coins", 0)
            findViewById<TextView>(ViewIds.coinsText).text = "$coins Coins"
            // Every 1000 coins count as one unit, so 2500 coins show as "2.5 $" and 0 coins as
            // "0.0 $".
            findViewById<TextView>(ViewIds.amountText).text  = "${coins.toDouble() / 1000} $"
            // Today's date in the device locale, not a date taken from the stored history.
            val currentDateTimeString = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
            findViewById<TextView>(ViewIds.dateText).text = currentDateTimeString
        } else {
            fetchHistory()
        }
        // The banner is shown only when both flags are false; if either is true, setupBannerAd is
        // skipped and adView stays null.
        val isAdsRemovedByAdmin = prefs.getBoolean("remove_ads", false)
        val isAlreadyUpgraded = AppUtils.isAdsDisabled()

        if (!isAdsRemovedByAdmin && !isAlreadyUpgraded) {
            setupBannerAd()
        }
    }
    private fun fetchHistory() {
        // Cancelable, so the user can close the dialog while the request keeps running;
        // HistoryCallback dismisses it on either outcome.
        val mProgressDialog = ProgressDialog(this)
        mProgressDialog.setCancelable(true)
        mProgressDialog.setMessage(resources.getString(R.string.please_wait))
        mProgressDialog.show()

        val request = HttpRequest.post(AppUtils.historyUrl())
        // Sends "0" as main_id when none has been saved.
        request.addParam("main_id", prefs.getString("main_id", "0"))
            .setTag("test").setPriority(Priority.MEDIUM).build().getAsJSONObject(
                HistoryCallback(mProgressDialog, this)
            )
    }

    private fun setupBannerAd() {
        adView = MaxAdView(AppUtils.bannerAdUnitId(), this)
        val adContainer = findViewById<FrameLayout>(ViewIds.adContainer)
        // The view is added before it loads; the container is made visible only in onAdLoaded, so
        // a failed load leaves it as laid out.
        adContainer.addView(adView)

        adView!!.setListener(object : MaxAdViewAdListener {
            override fun onAdExpanded(ad: MaxAd) {}
            override fun onAdCollapsed(ad: MaxAd) {}
            override fun onAdLoaded(ad: MaxAd) {
                findViewById<View>(ViewIds.adContainer).visibility = View.VISIBLE
            }
            override fun onAdDisplayed(ad: MaxAd) {}
            override fun onAdHidden(ad: MaxAd) {}
            override fun onAdClicked(ad: MaxAd) {}
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {}
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
        })

        val heightPx = resources.getDimensionPixelSize(R.dimen.banner_height)
        val adViewParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
        adView!!.layoutParams = adViewParams
        adView!!.setBackgroundColor(resources.getColor(R.color.home_grey))
        adView!!.loadAd()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_top_fade, R.anim.slide_out_bottom_fade)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow behaves like the back key, including the slide animation, before the
            // default handling runs.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadHistory() {
        var modelArray = JSONArray()
        // Falls back to "[]" when the key is missing, so a fresh install parses to an empty array;
        // stored text that is not valid JSON makes the JSONArray constructor throw.
        var historyArray = prefs.getString(AppUtils.historyKey(), modelArray.toString())
        modelArray = JSONArray(historyArray)
        // With no records, the empty-text view and the list are left as laid out.
        if (modelArray.length() > 0) {
            findViewById<TextView>(ViewIds.emptyText).visibility = View.GONE
            val recyclerView = findViewById<RecyclerView>(ViewIds.historyList)
            recyclerView.setHasFixedSize(true)
            val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(ViewIds.historyList).layoutManager = layoutManager
            findViewById<RecyclerView>(ViewIds.historyList).adapter = HistoryAdapter(modelArray, this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (adView != null) {
            adView!!.destroy()
        }
    }
}
