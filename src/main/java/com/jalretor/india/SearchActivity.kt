/*
 * Lets the user type a channel name and shows the matching channel JSON objects in a RecyclerView
 * through SearchAdapter, with a banner ad below when ads are allowed. onCreate, every text change
 * and the clear icon each call one of two filters. Each filter builds a new results array and
 * hands it to adapter.setSongs, so the adapter must exist before the first filter runs. Matching
 * is a case-insensitive substring test on "ch_name" in the default locale. The banner view is
 * created only when ads are allowed and is destroyed in onDestroy.
 */
package com.jalretor.india

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SearchAdapter
import coders.hub.daily.game.R
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import ui.ViewIds
import utils.AppUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Live channel search. AppUtils.ready picks the source: historyItems, the current category's flat
 * list, when true, and categories(), all categories, otherwise.
 */
class SearchActivity : AppCompatActivity() {

    /**
     * Stays null when the banner is never loaded; onDestroy's safe call then does nothing.
     */
    private var adView: MaxAdView? = null
    private lateinit var prefs: SharedPreferences
    private lateinit var adapter: SearchAdapter
    /**
     * Replaced with a new array on every filter run rather than cleared; the first, empty array is
     * the one passed to the adapter's constructor.
     */
    private var results = JSONArray()

    private fun loadBannerAd() {
        adView = MaxAdView(AppUtils.bannerAdUnitId(), this)
        // The listener shows the container only after an ad loads; a failed load leaves the
        // container's visibility as it was.
        findViewById<FrameLayout>(ViewIds.adContainer).addView(adView)

        adView!!.setListener(object : MaxAdViewAdListener {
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

        // The banner fills the container's width at the fixed height from the banner_height
        // resource.
        val height = resources.getDimensionPixelSize(R.dimen.banner_height)
        adView!!.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        adView!!.setBackgroundColor(resources.getColor(R.color.home_grey))

        adView!!.loadAd()
    }

    private fun clearSearch(view: View) {
        // Setting empty text also fires the TextWatcher, whose empty branch hides the clear icon
        // and runs the same empty filter.
        findViewById<EditText>(ViewIds.search).setText("")
        findViewById<ImageView>(ViewIds.clear).visibility = View.GONE
        if (AppUtils.ready) doChannelFilter(this, "")
        else doCategoryFilter(this, "")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_top_fade, R.anim.slide_out_bottom_fade)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        prefs = this.getSharedPreferences(AppUtils.prefsName(), Context.MODE_PRIVATE)
        findViewById<EditText>(ViewIds.search).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // An empty query matches every channel because contains("") is always true, so
                // clearing the box lists the whole source again.
                if (s.isNotEmpty()) {
                    if (AppUtils.ready) doChannelFilter(this@SearchActivity, s.toString())
                    else doCategoryFilter(this@SearchActivity, s.toString())
                    findViewById<ImageView>(ViewIds.clear).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(ViewIds.clear).visibility = View.GONE
                    if (AppUtils.ready) doChannelFilter(this@SearchActivity, "")
                    else doCategoryFilter(this@SearchActivity, "")
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        findViewById<ImageView>(ViewIds.clear).setOnClickListener { clearSearch(it) }
        findViewById<RecyclerView>(ViewIds.recycler).setHasFixedSize(true)
        // Must come before the first filter call below, because both filters call
        // search.adapter.setSongs and a lateinit adapter would throw if read before this line.
        adapter = SearchAdapter(this, results, AppUtils.currentTitle)

        findViewById<RecyclerView>(ViewIds.recycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recycler).adapter = adapter

        // The first fill uses an empty query, so the screen opens showing every channel from the
        // chosen source.
        if (AppUtils.ready) doChannelFilter(this, "")
        else doCategoryFilter(this, "")

        // The banner loads only when "remove_ads" is not set and AppUtils.isAdsDisabled() is false.
        if (!prefs.getBoolean("remove_ads", false) && !AppUtils.isAdsDisabled()) {
            loadBannerAd()
        }
    }

    // Searches the channels of every category, tagging each match with its category name
    private fun doCategoryFilter(search: SearchActivity, query: String) {
        // For each category, "cat_name" gives the tag and "cat_list" gives its channels; org.json
        // throws JSONException if either key or a channel's "ch_name" is missing.
        val length = AppUtils.categories().length()
        search.results = JSONArray()
        for (i in 0 until length) {
            val obj: JSONObject = AppUtils.categories().getJSONObject(i)
            val name: String = obj.getString("cat_name")
            val list = obj.getJSONArray("cat_list")
            val size = list.length()
            for (j in 0 until size) {
                val channel = list.getJSONObject(j)
                val chName = channel.getString("ch_name")
                // Both sides are lowercased, so query "news" matches a channel named "Sky NEWS
                // HD".
                if (chName.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                    // The tag is written into the object held by AppUtils.categories(), so it stays
                    // on that channel after the search closes.
                    channel.put("cat_name", name)
                    search.results.put(channel)
                }
            }
        }
        // Called even when nothing matched, so an empty array clears the list instead of leaving
        // stale results on screen.
        search.adapter.setSongs(search.results)
    }

    // Searches the flat channel list shown in the current category
    private fun doChannelFilter(search: SearchActivity, query: String) {
        // Tags each match with AppUtils.currentTitle, replacing any "cat_name" an earlier category
        // search had written into the same object.
        search.results = JSONArray()
        val length: Int = AppUtils.historyItems.length()
        for (i in 0 until length) {
            val channel: JSONObject = AppUtils.historyItems.getJSONObject(i)
            val name = channel.getString("ch_name")
            if (name.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                channel.put("cat_name", AppUtils.currentTitle)
                search.results.put(channel)
            }
        }
        // Results hold the same JSONObject instances as AppUtils.historyItems, not copies.
        search.adapter.setSongs(search.results)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the banner view when one was created; the safe call skips this when ads were off.
        adView?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Routes the up arrow through onBackPressed so it plays the same exit animation as the
        // back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
