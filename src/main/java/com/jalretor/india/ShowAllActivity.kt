/*
 * Shows the channels in AppUtils.historyItems as a grid under the title AppUtils.currentTitle,
 * with a search icon that opens SearchActivity and an optional banner ad. It reads both shared
 * values in onCreate, so they must already hold the current category's data when this screen
 * starts. An empty list hides the grid and the search icon and shows the empty message; then no
 * adapter is built and no banner loads. Otherwise each channel object is copied into items and
 * shown through MultiViewAdapter in 4 columns on tablets and 3 on phones.
 */
package com.jalretor.india

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.MultiViewAdapter
import coders.hub.daily.game.R
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import ui.ViewIds
import utils.AppUtils

class ShowAllActivity : AppCompatActivity() {

    /**
     * Assigned only when historyItems has entries; nothing reads it in the empty case, so the
     * uninitialized lateinit is never touched.
     */
    private lateinit var adapter: MultiViewAdapter
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var prefs: SharedPreferences
    /**
     * Holds the same JSONObject references as historyItems, in the same order, as they were when
     * onCreate ran.
     */
    private val items = ArrayList<Any>()

    /**
     * Stays null when the list is empty or ads are off; onDestroy relies on its safe call for that
     * case.
     */
    private var bannerAdView: MaxAdView? = null

    private fun loadBannerAd() {
        bannerAdView = MaxAdView(AppUtils.bannerAdUnitId(), this)
        findViewById<FrameLayout>(ViewIds.adContainer).addView(bannerAdView)

        bannerAdView!!.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                findViewById<FrameLayout>(ViewIds.adContainer).visibility = View.VISIBLE
            }

            override fun onAdDisplayed(ad: MaxAd) {}
            override fun onAdClicked(ad: MaxAd) {}
            override fun onAdHidden(ad: MaxAd) {}
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {}
            override fun onAdExpanded(ad: MaxAd) {}
            override fun onAdCollapsed(ad: MaxAd) {}
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
        })

        val height = resources.getDimensionPixelSize(R.dimen.banner_height)
        bannerAdView!!.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        bannerAdView!!.setBackgroundColor(resources.getColor(R.color.home_grey))

        bannerAdView!!.loadAd()
    }

    private fun openSearch(view: View?) {
        val intent = Intent(this, SearchActivity::class.java)
        // Set before starting SearchActivity so it filters historyItems, the list shown here,
        // instead of categories(). It is never reset in this class.
        AppUtils.ready = true
        startActivity(intent)
        // Slides in from the bottom, the reverse of the top-to-bottom animation used on back.
        overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_top_fade, R.anim.slide_out_bottom_fade)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_all)

        prefs = getSharedPreferences(AppUtils.prefsName(), Context.MODE_PRIVATE)

        val toolbar: Toolbar = findViewById(ViewIds.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        findViewById<TextView>(ViewIds.title).text = AppUtils.currentTitle

        // When the category has no channels, the search icon is hidden too, so SearchActivity
        // can't open with an empty source.
        if (AppUtils.historyItems.length() == 0) {
            findViewById<RecyclerView>(ViewIds.recycler).visibility = View.GONE
            findViewById<ImageView>(ViewIds.search).visibility = View.GONE
            findViewById<TextView>(ViewIds.empty).visibility = View.VISIBLE
        } else {

        findViewById<ImageView>(ViewIds.search).setOnClickListener { openSearch(it) }

        findViewById<RecyclerView>(ViewIds.recycler).setHasFixedSize(true)
        // For five channels last is 4 and the loop copies indices 0 to 4; the else branch ensures
        // length is at least 1, so last is never negative.
        val last: Int = AppUtils.historyItems.length() - 1
        for (i in 0..last) {
            items.add(AppUtils.historyItems.getJSONObject(i))
        }
        adapter = MultiViewAdapter(this, items)
        // The isTablet boolean resource picks the column count, 4 on tablets and 3 otherwise.
        layoutManager = if (resources.getBoolean(R.bool.isTablet)) {
            GridLayoutManager(this, 4)
        } else {
            GridLayoutManager(this, 3)
        }
        findViewById<RecyclerView>(ViewIds.recycler).layoutManager = layoutManager
        findViewById<RecyclerView>(ViewIds.recycler).adapter = adapter
        // This check sits inside the non-empty branch, so the empty-state screen never shows a
        // banner even when ads are allowed.
        if (!prefs.getBoolean("remove_ads", false) && !AppUtils.isAdsDisabled()) {
            loadBannerAd()
        }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the banner if one was created; when none was, the safe call does nothing.
        bannerAdView?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The toolbar's up arrow uses onBackPressed so it leaves with the same animation as the
        // back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
