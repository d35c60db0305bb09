/*
 * Loads the "url" extra in a JavaScript-enabled WebView. When that url matches the channel the
 * launching list saved in AppUtils, the screen keeps two JSON lists in SharedPreferences: recently
 * played, with this channel moved to the front, and favourites, toggled by the checkbox. Each list
 * is read fresh from prefs on every use, filtered by ch_url to drop this channel, and written back
 * whole. Back first walks the WebView's own history and only then closes the screen.
 */
package com.jalretor.india

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import coders.hub.daily.game.R
import org.json.JSONArray
import org.json.JSONObject
import ui.ViewIds
import utils.AppUtils

/**
 * Opens the "url" extra under the "name" title. A channel opened from a list goes first into
 * recently played, and its favourite box adds it to or removes it from favourites.
 */
class WebviewActivity : AppCompatActivity() {
    private lateinit var prefs: SharedPreferences
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
        prefs = getSharedPreferences(AppUtils.prefsName(), MODE_PRIVATE)
        val url = intent.getStringExtra("url") ?: ""
        findViewById<TextView>(ViewIds.titleText).text = intent.getStringExtra("name")
        webView = findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)

        val channel = openedChannel(url)
        val favourite = findViewById<CheckBox>(R.id.favourite)
        // Pages that are not a saved channel get no favourite box and touch neither list.
        if (channel == null) {
            favourite.visibility = View.GONE
            return
        }
        // Removing by url and then prepending keeps one entry per url. For example, recent [B, A,
        // C] becomes [A, B, C] when A is opened.
        saveList(AppUtils.recentlyPlayedKey(), listOf(channel) + without(AppUtils.recentlyPlayedKey(), url))
        // Checked when filtering out this url shortened the list, that is, when at least one saved
        // favourite has this ch_url.
        favourite.isChecked = without(AppUtils.favouritesKey(), url).size < list(AppUtils.favouritesKey()).size
        favourite.setOnCheckedChangeListener { _, checked ->
            val others = without(AppUtils.favouritesKey(), url)
            // Unchecking writes the list back without this url. Checking puts the channel at the
            // front.
            saveList(AppUtils.favouritesKey(), if (checked) listOf(channel) + others else others)
        }
    }

    // The page is a channel when the list and position that the tapped card saved point at this
    // url; a notification or drawer link saves none.
    private fun openedChannel(url: String): JSONObject? {
        // A notification launch returns null even when stale AppUtils state would match the url.
        if (intent.getBooleanExtra("notification", false)) return null
        // Both lists are probed at the same saved position, channels before historyItems. The
        // first entry whose ch_url equals the loaded url wins.
        val channel = listOf(AppUtils.channels, AppUtils.historyItems)
            .mapNotNull { it.optJSONObject(AppUtils.position) }
            .firstOrNull { it.optString("ch_url") == url } ?: return null
        // Only the name, image and url are copied, so stored entries carry just those three keys.
        return JSONObject().put("ch_name", channel.optString("ch_name"))
            .put("ch_image", channel.optString("ch_image")).put("ch_url", url)
    }

    private fun list(key: String): List<JSONObject> {
        // A missing key defaults to "[]", which gives an empty list.
        val array = JSONArray(prefs.getString(key, "[]"))
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun without(key: String, url: String) = list(key).filter { it.optString("ch_url") != url }

    private fun saveList(key: String, channels: List<JSONObject>) {
        prefs.edit().putString(key, JSONArray(channels).toString()).apply()
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
        // The transition runs only when the activity really closes, not when the WebView steps
        // back.
        overridePendingTransition(R.anim.slide_in_top_fade, R.anim.slide_out_bottom_fade)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up arrow goes through onBackPressed, so it also steps back in web history first.
            // The return value still comes from super.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
