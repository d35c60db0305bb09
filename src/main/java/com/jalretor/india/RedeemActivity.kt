/*
 * Lists redeem items from AppUtils.getRedeemItems in a recycler view and, unless ads are turned
 * off, shows a banner ad below them. onCreate sets up the toolbar, loads the list, and then reads
 * preferences to decide on the banner. setupAdBanner creates the MaxAdView, adds it to its
 * container, sizes it and starts loading. onDestroy releases the view if one was created.
 */
package com.jalretor.india

import app.adapters.PayoutAdapter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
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
import ui.ViewIds
import utils.AppUtils

class RedeemActivity : AppCompatActivity() {
    private lateinit var preferences: SharedPreferences
    /**
     * Set only when there are items to show; stays null for an empty list.
     */
    private var adapter: PayoutAdapter? = null
    /**
     * Null when the banner was never set up, which is why onDestroy checks it before calling
     * destroy.
     */
    private var adView: MaxAdView? = null
    private fun loadRedeemItems() {
        // With an empty list the empty-text view stays visible and the recycler view gets no
        // adapter.
        if (AppUtils.getRedeemItems().length() > 0) {
            findViewById<TextView>(ViewIds.emptyText).setVisibility(View.GONE)
            val layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
            findViewById<RecyclerView>(ViewIds.recyclerView).setLayoutManager(layoutManager)
            // getRedeemItems is called again here, so the adapter gets whatever it returns at this
            // moment.
            adapter = PayoutAdapter(AppUtils.getRedeemItems(), this)
            findViewById<RecyclerView>(ViewIds.recyclerView).setAdapter(adapter)
        }
    }

    /**
     * The view is added to the container before loading, but the container is made visible only in
     * onAdLoaded, so a failed load leaves it as the layout defines it.
     */
    private fun setupAdBanner() {
        adView = MaxAdView(AppUtils.bannerAdUnitId(), this)
        findViewById<FrameLayout>(ViewIds.adContainer).addView(adView)
        adView!!.setListener(object : MaxAdViewAdListener {
            override fun onAdExpanded(ad: MaxAd) {
            }

            override fun onAdCollapsed(ad: MaxAd) {
            }

            override fun onAdLoaded(ad: MaxAd) {
                findViewById<FrameLayout>(ViewIds.adContainer).setVisibility(View.VISIBLE)
            }

            override fun onAdDisplayed(ad: MaxAd) {
            }

            override fun onAdHidden(ad: MaxAd) {
            }

            override fun onAdClicked(ad: MaxAd) {
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            }
        })
        // The banner fills the container's width, with its height taken from the banner_height
        // dimension.
        val heightPx = resources.getDimensionPixelSize(R.dimen.banner_height)
        adView!!.setLayoutParams(FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx))
        adView!!.setBackgroundColor(resources.getColor(R.color.home_grey))
        adView!!.loadAd()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_top_fade, R.anim.slide_out_bottom_fade)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
        findViewById<TextView>(ViewIds.titleText).setText(getString(R.string.redeem_store))
        if (!AppUtils.isNetworkAvailable(this)) Toast.makeText(this, getString(R.string.no_network_bar_text), Toast.LENGTH_LONG).show()
        loadRedeemItems()
        // preferences is used only for the ad check, so assigning it after loadRedeemItems is
        // enough.
        preferences = getSharedPreferences(AppUtils.prefsName(), MODE_PRIVATE)
        // The banner is set up only when the stored remove_ads flag is false and AppUtils does not
        // report ads as disabled.
        if (!preferences.getBoolean("remove_ads", false) && !AppUtils.isAdsDisabled()) setupAdBanner()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the banner view with the activity; nothing happens when no banner was created.
        if (adView != null) adView!!.destroy()
    }
}
