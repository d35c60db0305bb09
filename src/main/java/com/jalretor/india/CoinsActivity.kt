/*
 * Runs a daily scratch-card reward screen that keeps a local profile ID, coin total and coin
 * history in shared preferences. On first launch it creates a profile and grants 10 coins. Each
 * day it picks a reward of 2 to 8 coins, but the card can only be scratched after a rewarded video
 * ad completes. Every coin grant is prepended to the stored history by addToHistory, which then
 * posts it to the server. Keys are suffixed with the current dd-MM-yyyy date, so a new date on
 * screen opening removes the previous day's keys.
 */
package com.jalretor.india

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity

import coders.hub.daily.game.R

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd

import dev.skymansandy.scratchcardlayout.ui.ScratchCardLayout

import scratch.ScratchCardListener

import networking.HttpRequest

import ui.ViewIds

import common.Priority

import utils.AppUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

import error.ApiError

import listener.ResponseListener

import org.json.JSONArray
import org.json.JSONObject

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

class CoinsActivity : AppCompatActivity(), MaxRewardedAdListener {
    /**
     * Cache for findView, keyed by view id; only views that were actually found are stored.
     */
    val views: MutableMap<Int, View> = mutableMapOf()
    /**
     * Assigned in onCreate before any other member reads it, so every later method depends on
     * onCreate having run.
     */
    private lateinit var preferences: SharedPreferences
    /**
     * Created only when today's card is not yet scratched, so it stays null on days the reward was
     * already taken.
     */
    private var rewardedAd: MaxRewardedAd? = null

    /**
     * Applies the slide animation after the default back handling; the toolbar's up button also
     * comes here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_top_fade, R.anim.slide_out_bottom_fade)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coins)

        val toolbar = findView(ViewIds.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
        preferences = getSharedPreferences(AppUtils.prefsName(), MODE_PRIVATE)

        // A stored ID of 0 means no profile exists yet, since 0 is the read default.
        var userId: Long?
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val today = dateFormat.format(Date())

        userId = preferences.getLong("user_id", 0)
        if (userId == 0L) {
            // The profile ID is the creation time in milliseconds, and survey_id is set from a
            // separate clock read.
            preferences.edit().putLong("user_id", System.currentTimeMillis()).apply()
            preferences.edit().putLong("survey_id", System.currentTimeMillis()).apply()
            // Re-reads the stored value so the profile text and the history entry use what was
            // saved.
            userId = preferences.getLong("user_id", 0)
            (findView(ViewIds.profileIdText) as TextView).text = "Profile ID: $userId"
            preferences.edit().putInt("coins", 10).apply()
            (findView(ViewIds.totalCoinsText) as TextView).text = "Total Coins: " + preferences.getInt("coins", 0)
            AppUtils.showMessageDialog(
                this@CoinsActivity, getString(R.string.congratulation),
                getString(R.string.profile_created)
            )
            // This first grant goes through addToHistory, so it is also sent to the server.
            val coins = JSONObject()
            coins.put("id", userId)
            coins.put("msg", "10 coins added for a new registration.")
            coins.put("date", today)
            coins.put("money", 10)
            addToHistory(coins)
        } else {
            (findView(ViewIds.profileIdText) as TextView).text = "Profile ID: $userId"
            (findView(ViewIds.totalCoinsText) as TextView).text = "Total Coins: " + preferences.getInt("coins", 0)
        }

        // todayDate holds the last date the screen was opened; it is empty on first run, so the
        // comparison below runs then too.
        val todayDate = preferences.getString("todayDate", "")
        if (today != todayDate) {
            preferences.edit().putString("todayDate", today).apply()
            // Removes only the keys of the previous stored date; for example, opening on
            // 02-05-2024 after 01-05-2024 removes sc_01-05-2024 and the other per-day keys for
            // that date.
            if (preferences.contains("max_coins_$todayDate")) {
                preferences.edit().remove("max_coins_$todayDate").apply()
            }
            if (preferences.contains("sc_$todayDate")) {
                preferences.edit().remove("sc_$todayDate").apply()
            }
            if (preferences.contains("wake_$todayDate")) {
                preferences.edit().remove("wake_$todayDate").apply()
            }
            if (preferences.contains("sleep_$todayDate")) {
                preferences.edit().remove("sleep_$todayDate").apply()
            }
        }

        // On a scratched day this stays 2; the listener below cannot award it again, because it
        // rechecks the sc_ flag.
        var scratchCoins: Int
        // Today's card is already used: show the stored image, hide the scratch area and load no
        // ad.
        if (preferences.getBoolean("sc_$today", false)) {
            (findView(ViewIds.scratchedImage) as ImageView).visibility = View.VISIBLE
            (findView(ViewIds.scratchContainer) as RelativeLayout).visibility = View.GONE
            scratchCoins = 2
            // Glide shows the fallback drawable while loading and if the stored URL fails.
            if (preferences.contains("image")) {
                val builder: RequestManager = Glide.with(this)
                builder.load(preferences.getString("image", "")).placeholder(R.drawable.fallback)
                    .error(R.drawable.fallback).into((findView(ViewIds.scratchedImage) as ImageView))
            }
        } else {
            val random = Random()
            // nextInt(7) returns 0 to 6, so the reward is 2 to 8 coins, shown on the card before
            // scratching.
            scratchCoins = random.nextInt(7) + 2;
            (findView(ViewIds.rewardText) as TextView).text = "$scratchCoins Coins";
            (findView(ViewIds.scratchCard) as ScratchCardLayout).setScratchEnabled(false)
            // Scratching stays disabled until onRewardedVideoCompleted enables it; loading the ad
            // is what later shows the watch button.
            rewardedAd = MaxRewardedAd.getInstance(AppUtils.rewardedAdUnitId(), this)
            rewardedAd?.setListener(this)
            rewardedAd?.loadAd()
        }

        // Fixed copy of the reward so the listener below uses the amount shown on the card.
        val coinsEarned = scratchCoins
        (findView(ViewIds.watchAdButton) as Button).setOnClickListener { view -> showRewardedAd(view) }
        (findView(ViewIds.profileButton) as ImageView).setOnClickListener { view -> openProfileOrLogin(view) }
        (findView(ViewIds.scratchCard) as ScratchCardLayout).setScratchListener(object : ScratchCardListener {
            override fun onScratchComplete() {
                // Without a network the scratch is not counted, and the sc_ flag stays unset.
                if (!AppUtils.isNetworkAvailable(
                        this@CoinsActivity
                    )
                ) {
                    Toast.makeText(
                        this@CoinsActivity, getString(R.string.no_network_bar_text),
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                // The per-day flag blocks a second award if the completion callback fires again on
                // the same date.
                if (!preferences.getBoolean("sc_$today", false)) {
                    val coins = preferences.getInt("coins", 0) + coinsEarned
                    preferences.edit().putInt("coins", coins).apply()
                    // Both edits use the same daily key the onCreate check reads, so the card
                    // shows as scratched on the next open.
                    preferences.edit().putBoolean("sc_$today", true).apply();

                    (findView(ViewIds.totalCoinsText) as TextView).text = "Total Coins: $coins"
                    val obj = JSONObject()
                    obj.put("id", userId)
                    obj.put("msg", "$coinsEarned coins earned from scratch card.")
                    obj.put("date", today)
                    obj.put("money", coinsEarned)
                    addToHistory(obj)
                }
            }

            override fun onScratchStarted() {}
            override fun onScratchProgress(scratchCardLayout: ScratchCardLayout, i: Int) {

            }
        })

    }

    /**
     * Releases the rewarded ad so its listener reference to this activity is dropped.
     */
    override fun onDestroy() {
        if (rewardedAd != null) {
            rewardedAd?.destroy()
            rewardedAd = null
        }
        super.onDestroy()
    }

    /**
     * The home button maps to the same back path, including its animation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Refreshes the ID and total when returning from another screen, which may have changed them
     * in preferences.
     */
    override fun onRestart() {
        super.onRestart()
        (findView(ViewIds.profileIdText) as TextView).text = "Profile ID: " + preferences.getLong("user_id", 0)
        (findView(ViewIds.totalCoinsText) as TextView).text = "Total Coins: " + preferences.getInt("coins", 0)
    }

    /**
     * A stored main_id selects the profile screen, with main_profile set to true; otherwise login
     * opens.
     */
    private fun openProfileOrLogin(view: View) {
        if (preferences.contains("main_id")) {
            val intent = Intent(this, ProfileActivity::class.java)
            intent.putExtra("main_profile", true)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
        }
    }

    /**
     * Builds a new array with the new entry first, then copies old entries; for example, with 20
     * stored entries, indexes 0 to 15 are kept, giving 17 in total.
     */
    private fun addToHistory(obj: JSONObject) {
        var history = JSONArray()
        var updated = JSONArray()
        // A missing history reads as an empty JSON array.
        val coinHistory = preferences.getString(AppUtils.historyKey(), "[]")
        try {
            history = JSONArray(coinHistory)
            updated.put(obj)
            val length = history.length()
            for (i in 0 until length) {
                if (i <= 15) {
                    // An entry that is not a JSON object is skipped, and the rest are still
                    // copied.
                    try {
                        updated.put(history.getJSONObject(i))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            preferences.edit().putString(AppUtils.historyKey(), updated.toString()).apply()
        } catch (e2: Exception) {
            e2.printStackTrace()
        }
        // Runs whether or not the local save succeeded.
        sendCoinsToServer(obj)
    }

    private fun sendCoinsToServer(coins: JSONObject) {
        // Falls back to "0" when no main profile is linked.
        val profileId = preferences.getString("main_id", "0")
        HttpRequest
            .post(AppUtils.addCoinsUrl())
            .addParam("id", coins.getString("id"))
            .addParam("main_id", profileId)
            .addParam("msg", coins.getString("msg"))
            .addParam("money", coins.getString("money"))
            .setTag("test")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : ResponseListener {
                // Runs AppUtils.onCoinsAdded and shows the amount from the sent entry; the local
                // total was already updated before the request.
                override fun onSuccess(response: JSONObject) {
                    AppUtils.onCoinsAdded(
                        this@CoinsActivity
                    )
                    Toast.makeText(
                        this@CoinsActivity, coins.getString("money") + " coins added successfully.",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // Only a toast is shown; the coins already added locally and the history entry
                // stay in place.
                override fun onError(error: ApiError) {
                    Toast.makeText(
                        this@CoinsActivity, getString(R.string.something_went_wrong),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    // Looks up a view by id, caching the result.
    fun findView(id: Int): View? {
        // A lookup that returns null is not cached, so the next call searches again.
        var view = views[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                views[id] = view
            }
        }
        return view
    }

    /**
     * The watch button becomes visible only once an ad is loaded.
     */
    override fun onAdLoaded(maxAd: MaxAd?) {
        (findView(ViewIds.watchAdButton) as Button).visibility = View.VISIBLE
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {

    }

    override fun onAdDisplayed(ad: MaxAd?) {
    }

    override fun onAdHidden(ad: MaxAd?) {

    }

    override fun onAdClicked(ad: MaxAd?) {

    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {

    }

    override fun onRewardedVideoStarted(ad: MaxAd?) {

    }

    /**
     * Completing the video, not onUserRewarded, is what unlocks the card and hides the button.
     */
    override fun onRewardedVideoCompleted(ad: MaxAd?) {
        (findView(ViewIds.scratchCard) as ScratchCardLayout).setScratchEnabled(true)
        (findView(ViewIds.watchAdButton) as Button).visibility = View.GONE
        Toast.makeText(this, "Scratch card has been enabled!", Toast.LENGTH_SHORT).show()
    }

    override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {

    }

    /**
     * Does nothing if no ad was created today or it has not finished loading.
     */
    private fun showRewardedAd(view: View) {
        if (rewardedAd != null) {
            if (rewardedAd!!.isReady) {
                rewardedAd?.showAd()
            }
        }
    }

}
