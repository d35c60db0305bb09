/*
 * Shows a ranked list fetched from the leaderboard URL, with an optional banner ad. onCreate sets
 * up the toolbar and reads preferences to decide on the ad, then starts the POST.
 * LeaderboardCallback later builds the adapter, stores it in the public adapter field and attaches
 * it to the list. The ad view is created only when neither the "remove_ads" preference nor
 * AppUtils.isAdsDisabled() is true, and it is destroyed with the activity.
 */
package com.jalretor.india

import app.adapters.SlideAdapter
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import coders.hub.daily.game.R
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import networking.HttpRequest
import common.Priority
import ui.ViewIds
import utils.AppUtils

class Leaderboard : AppCompatActivity() {

    private var adView: MaxAdView? = null
    private lateinit var prefs: SharedPreferences
    /**
     * Public so LeaderboardCallback can set it; null until a successful reply arrives.
     */
    var adapter: SlideAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }

        prefs = getSharedPreferences(AppUtils.prefsName(), 0)

        // Both checks must be false for setupBannerAd to run; otherwise adView stays null.
        val isAdsRemovedByAdmin = prefs.getBoolean("remove_ads", false)
        val isAlreadyUpgraded = AppUtils.isAdsDisabled()

        if (!isAdsRemovedByAdmin && !isAlreadyUpgraded) {
            setupBannerAd()
        }

        fetchLeaderboard()
    }

    private fun fetchLeaderboard() {

        val mProgressDialog = ProgressDialog(this)
        // The user may cancel the dialog; the request still completes, and LeaderboardCallback
        // checks isDestroyed before touching views.
        mProgressDialog.setCancelable(true)
        mProgressDialog.setMessage(resources.getString(R.string.please_wait))
        mProgressDialog.show()

        val request = HttpRequest.post(AppUtils.leaderboardUrl())

        // Sends no form parameters; all handling of the reply lives in LeaderboardCallback.
        request.setTag("test").setPriority(Priority.MEDIUM).build().getAsJSONObject(
                LeaderboardCallback(mProgressDialog, this)
            )
    }

    private fun setupBannerAd() {
        adView = MaxAdView(AppUtils.bannerAdUnitId(), this)
        val adContainer = findViewById<FrameLayout>(ViewIds.adContainer)
        adContainer.addView(adView)

        adView!!.setListener(object : MaxAdViewAdListener {
            override fun onAdExpanded(ad: MaxAd) {}
            override fun onAdCollapsed(ad: MaxAd) {}
            // The container is made visible only after a successful load; a failed load leaves it
            // as laid out.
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
            // The up arrow reuses the back behavior, so it plays the same slide animation.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null when ads were skipped, so the check avoids destroying a view that was never made.
        if (adView != null) {
            adView!!.destroy()
        }
    }
}
