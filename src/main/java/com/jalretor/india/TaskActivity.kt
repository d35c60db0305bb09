/*
 * Runs the daily-task screen, where a user earns coins for sharing a referral code, rating the
 * app, waking up early, drinking water and going to bed on time. Each claim is checked against its
 * own rule: network presence, a stored user id, a per-day flag keyed by date, a time window or a
 * two-hour cooldown. A successful claim goes through addCoins, which raises the local balance,
 * then saveCoinHistory, which prepends a history entry, then syncCoinsToServer, which posts the
 * award. All of this state lives in one SharedPreferences instance, so the keys read here must
 * match those written elsewhere.
 */
package com.jalretor.india

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import coders.hub.daily.game.R

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd

import networking.HttpRequest

import ui.ViewIds

import common.Priority

import utils.AppUtils

import error.ApiError

import listener.ResponseListener

import org.json.JSONArray
import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class TaskActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any click handler or onRestart can run, so every later method
     * may read it without a check.
     */
    private lateinit var prefs: SharedPreferences
    private var interstitialAd: MaxInterstitialAd? = null
    private var bannerAd: MaxAdView? = null
    /**
     * Set only by rateApp just before it opens the store, and consumed by onRestart, so the rating
     * reward is credited once when the user comes back.
     */
    private var awaitingRating = false

    /**
     * Plays the slide animation for both the system back action and the toolbar home button, since
     * onOptionsItemSelected routes home here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_top_fade, R.anim.slide_out_bottom_fade)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task)
        val toolbar: Toolbar = findViewById(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        val title: TextView = findViewById(ViewIds.toolbarTitle)
        title.text = getString(R.string.daily_task)
        prefs = getSharedPreferences(AppUtils.prefsName(), MODE_PRIVATE)
        // The same dd-MM-yyyy string is captured once here and handed to the wake and sleep
        // handlers, so a screen left open past midnight still checks and sets the previous day's
        // flags.
        val todayDate = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
        val prefDate = prefs.getString("todayDate", "")
        // On the first open of a new day, the new date is stored and the per-day keys of the
        // previously stored date are removed. For example, moving from 01-02-2024 to 02-02-2024
        // deletes wake_01-02-2024 and sleep_01-02-2024, which stops the keys piling up.
        if (todayDate != prefDate) {
            prefs.edit().putString("todayDate", todayDate).apply()
            if (prefs.contains("max_coins_$prefDate")) prefs.edit().remove("max_coins_$prefDate").apply()
            if (prefs.contains("sc_$prefDate")) prefs.edit().remove("sc_$prefDate").apply()
            if (prefs.contains("wake_$prefDate")) prefs.edit().remove("wake_$prefDate").apply()
            if (prefs.contains("sleep_$prefDate")) prefs.edit().remove("sleep_$prefDate").apply()
        }
        if (!AppUtils.isNetworkAvailable(this)) Toast.makeText(this, getString(R.string.no_network_bar_text), Toast.LENGTH_LONG).show()
        // Evaluated once at creation, so a referral code stored later is not picked up by the
        // share button until the activity is created again.
        val isReferralGiven = prefs.contains("code")
        if (isReferralGiven) {
            val text: TextView = findViewById(ViewIds.referralCodeText)
            text.text = "Share your referral code: ${prefs.getString("code", "")}"
        }
        val shareRefer: TextView = findViewById(ViewIds.shareReferral)
        shareRefer.setOnClickListener { v: View -> shareReferral(isReferralGiven, this, v) }
        val ratingLayout: RelativeLayout = findViewById(ViewIds.ratingLayout)
        // A true "rating" flag, written by onRestart, hides the rating row permanently.
        if (prefs.getBoolean("rating", false)) ratingLayout.visibility = View.GONE
        val rateText: TextView = findViewById(ViewIds.rateApp)
        rateText.setOnClickListener { v: View -> rateApp(this, v) }
        val wakeupText: TextView = findViewById(ViewIds.wakeUp)
        wakeupText.setOnClickListener { v: View -> collectWakeUpCoins(this, todayDate, v) }
        val waterText: TextView = findViewById(ViewIds.glassOfWater)
        waterText.setOnClickListener { v: View -> collectWaterCoins(this, v) }
        val sleepText: TextView = findViewById(ViewIds.sleepWell)
        sleepText.setOnClickListener { v: View -> collectSleepCoins(this, todayDate, v) }
        // Ads load only when neither the stored "remove_ads" flag nor the AppUtils switch turns
        // them off, and in that case loadAds leaves both ad fields null.
        if (!prefs.getBoolean("remove_ads", false) && !AppUtils.isAdsDisabled()) loadAds()
    }

    /**
     * Creates an interstitial ad that is shown the moment it finishes loading, plus a banner
     * inserted into the banner container. Both are kept in fields so onDestroy can release them.
     */
    private fun loadAds() {
        interstitialAd = MaxInterstitialAd(AppUtils.interstitialAdUnitId(), this)
        interstitialAd!!.setListener(object : MaxAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {
                interstitialAd!!.showAd()
            }

            override fun onAdDisplayed(maxAd: MaxAd) {}
            override fun onAdHidden(maxAd: MaxAd) {}
            override fun onAdClicked(maxAd: MaxAd) {}
            override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {}
            override fun onAdLoadFailed(s: String, maxError: MaxError) {}
        })
        interstitialAd!!.loadAd()
        bannerAd = MaxAdView(AppUtils.bannerAdUnitId(), this)
        val bannerLayout: FrameLayout = findViewById(ViewIds.bannerContainer)
        // The banner is added before it has loaded, and its container only becomes visible in
        // onAdLoaded, so a failed load leaves the container in whatever visibility the layout
        // gives it.
        bannerLayout.addView(bannerAd)
        bannerAd!!.setListener(object : MaxAdViewAdListener {
            override fun onAdExpanded(maxAd: MaxAd) {}
            override fun onAdCollapsed(maxAd: MaxAd) {}
            override fun onAdLoaded(maxAd: MaxAd) {
                bannerLayout.visibility = View.VISIBLE
            }

            override fun onAdLoadFailed(s: String, maxError: MaxError) {}
            override fun onAdDisplayed(maxAd: MaxAd) {}
            override fun onAdHidden(maxAd: MaxAd) {}
            override fun onAdClicked(maxAd: MaxAd) {}
            override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {}
        })
        // The banner fills the container's width and takes a fixed height from the banner_height
        // dimension.
        val heightPx = resources.getDimensionPixelSize(R.dimen.banner_height)
        val bannerParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx)
        bannerAd!!.layoutParams = bannerParams
        bannerAd!!.setBackgroundColor(resources.getColor(R.color.home_grey))
        bannerAd!!.loadAd()
    }

    /**
     * Shared by every reward path. It credits the local balance at once, then builds a history
     * entry that saveCoinHistory stores and forwards to the server.
     */
    private fun addCoins(coin: Int, msg: String) {
        val mUID = prefs.getLong("user_id", 0)
        // A missing "coins" key counts as 0, so a first award of 30 stores 30.
        val coins = prefs.getInt("coins", 0) + coin
        prefs.edit().putInt("coins", coins).apply()
        val todayDate = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
        val entry = JSONObject()
        entry.put("id", mUID)
        entry.put("msg", msg)
        entry.put("date", todayDate)
        entry.put("money", coin)
        // Each award therefore also starts a network post and shows a progress dialog through
        // syncCoinsToServer.
        saveCoinHistory(entry)
    }

    /**
     * With a code, it shares a text that puts the code both in the message and as the referrer
     * parameter of the store link; without one, it only shows a toast.
     */
    private fun shareReferral(isReferralGiven: Boolean, taskActivity: TaskActivity, v: View) {
        if (isReferralGiven) {
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            val code = taskActivity.prefs.getString("code", "")
            i.putExtra(
                Intent.EXTRA_TEXT,
                "Download & Sign up with my reference code: $code to get 100 coins.\n\n${getString(R.string.share_text)} ${AppUtils.storeLink()}&referrer=$code"
            )
            taskActivity.startActivity(Intent.createChooser(i, getString(R.string.share_via)))
        } else Toast.makeText(
            taskActivity,
            "Login via Google/Facebook to get your referral code!",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Requires a network connection and a nonzero user id. It then marks the rating as pending and
     * opens the store page, so the reward is credited later by onRestart rather than here.
     */
    private fun rateApp(taskActivity: TaskActivity, v: View) {
        if (!AppUtils.isNetworkAvailable(taskActivity)) {
            Toast.makeText(taskActivity, getString(R.string.no_network_bar_text), Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (taskActivity.prefs.getLong("user_id", 0) == 0L) {
            Toast.makeText(taskActivity, getString(R.string.profile_warning), Toast.LENGTH_LONG)
                .show()
            return
        }
        // Set before launching, so the flag is already true when this activity is restarted after
        // the store closes.
        awaitingRating = true
        try {
            taskActivity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.market_app_link))
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            // If no app handles the market link, the web link is opened instead.
            taskActivity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.google_app_link))
                )
            )
        }
    }

    /**
     * The order of checks is network, then today's wake flag, then the time window, then the user
     * id; only when all pass are the coins credited and the flag set.
     */
    private fun collectWakeUpCoins(taskActivity: TaskActivity, todayDate: String, v: View) {
        if (!AppUtils.isNetworkAvailable(taskActivity)) {
            Toast.makeText(taskActivity, getString(R.string.no_network_bar_text), Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (taskActivity.prefs.getBoolean("wake_$todayDate", false)) {
            Toast.makeText(taskActivity, getString(R.string.already_collected_wakeup_coins), Toast.LENGTH_LONG).show()
            return
        }
        // Wake-up coins can only be collected between 04:59:59 and 08:00:30
        val beforeWakeUpTime = Calendar.getInstance()
        beforeWakeUpTime[Calendar.HOUR_OF_DAY] = 4
        beforeWakeUpTime[Calendar.MINUTE] = 59
        beforeWakeUpTime[Calendar.SECOND] = 59
        val afterWakeUpTime = Calendar.getInstance()
        afterWakeUpTime[Calendar.HOUR_OF_DAY] = 8
        afterWakeUpTime[Calendar.MINUTE] = 0
        afterWakeUpTime[Calendar.SECOND] = 30
        // Both bounds are today's date with their fields overwritten, and the comparisons are
        // strict. At 07:15 the claim passes, while at 08:00:31 or 04:59:58 the warning dialog
        // appears.
        val currentDate = Calendar.getInstance().time
        if (currentDate.after(beforeWakeUpTime.getTime()) && currentDate.before(afterWakeUpTime.getTime())) {
            // Inside the window but without a user id, only the profile warning appears and the
            // day's flag stays unset, so the user can try again after signing in.
            if (taskActivity.prefs.getLong("user_id", 0) == 0L) Toast.makeText(
                taskActivity, getString(R.string.profile_warning), Toast.LENGTH_LONG
            ).show()
            else {
                taskActivity.addCoins(AppUtils.baseCoins() * 3, "${(AppUtils.baseCoins() * 3)} coins added for wake up.")
                // Written after addCoins, which marks the reward as taken for this date; the key
                // is later removed by onCreate's date rollover.
                taskActivity.prefs.edit().putBoolean("wake_$todayDate", true).apply()
            }
        } else AppUtils.showMessageDialog(
            taskActivity, getString(R.string.wakeup), getString(R.string.wakeup_warning)
        )
    }

    /**
     * Enforces a two-hour gap between water rewards using the timestamp in "glass_time". A missing
     * timestamp (0) lets the first claim through at once.
     */
    private fun collectWaterCoins(taskActivity: TaskActivity, v: View) {
        if (!AppUtils.isNetworkAvailable(taskActivity)) {
            Toast.makeText(taskActivity, getString(R.string.no_network_bar_text), Toast.LENGTH_SHORT)
                .show()
            return
        }
        val time = taskActivity.prefs.getLong("glass_time", 0)
        if (time == 0L) taskActivity.addGlassOfWaterCoins() else {
            val diffInMillis = System.currentTimeMillis() - time
            // toHours rounds down, so 119 minutes counts as 1 hour and is refused, while 120
            // minutes passes.
            if (TimeUnit.MILLISECONDS.toHours(diffInMillis) >= 2) taskActivity.addGlassOfWaterCoins()
            else {
                // Remaining time until two hours have passed since the last glass
                val diff = 7200000 - diffInMillis
                // Example: a glass taken 90 minutes ago gives diffInMillis 5,400,000 and diff
                // 1,800,000, which formats as 00:30.
                val timeLeftString = String.format(
                    Locale.getDefault(),
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(diff),
                    TimeUnit.MILLISECONDS.toMinutes(diff) % TimeUnit.HOURS.toMinutes(1)
                )
                AppUtils.showMessageDialog(
                    taskActivity,
                    getString(R.string.glass_of_water),
                    "You can take a glass of water after every 2 hours. Time left $timeLeftString"
                )
            }
        }
    }

    /**
     * The cooldown timestamp is written only when coins are actually credited, so a claim refused
     * for a missing user id does not start the two-hour wait.
     */
    private fun addGlassOfWaterCoins() {
        if (prefs.getLong("user_id", 0) == 0L) Toast.makeText(
            this, getString(R.string.profile_warning), Toast.LENGTH_LONG
        ).show()
        else {
            addCoins(AppUtils.baseCoins() * 2, "${(AppUtils.baseCoins() * 2)} coins added for a glass of water.")
            prefs.edit().putLong("glass_time", System.currentTimeMillis()).apply()
        }
    }

    /**
     * Mirrors collectWakeUpCoins with the sleep flag and an evening window. For example, 21:30
     * falls inside 19:59:59 to 23:00:30 and is credited, while 23:05 shows the sleep warning.
     */
    private fun collectSleepCoins(taskActivity: TaskActivity, todayDate: String, v: View) {
        if (!AppUtils.isNetworkAvailable(taskActivity)) {
            Toast.makeText(taskActivity, getString(R.string.no_network_bar_text), Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (taskActivity.prefs.getBoolean("sleep_$todayDate", false)) {
            Toast.makeText(taskActivity, getString(R.string.already_collected_sleep_coins), Toast.LENGTH_LONG).show()
            return
        }
        // Sleep coins can only be collected between 19:59:59 and 23:00:30
        val beforeSleepTime = Calendar.getInstance()
        beforeSleepTime[Calendar.HOUR_OF_DAY] = 19
        beforeSleepTime[Calendar.MINUTE] = 59
        beforeSleepTime[Calendar.SECOND] = 59
        val afterSleepTime = Calendar.getInstance()
        afterSleepTime[Calendar.HOUR_OF_DAY] = 23
        afterSleepTime[Calendar.MINUTE] = 0
        afterSleepTime[Calendar.SECOND] = 30
        val currentDate = Calendar.getInstance().time
        if (currentDate.after(beforeSleepTime.getTime()) && currentDate.before(afterSleepTime.getTime())) {
            if (taskActivity.prefs.getLong("user_id", 0) == 0L) Toast.makeText(
                taskActivity, getString(R.string.profile_warning), Toast.LENGTH_LONG
            ).show()
            else {
                taskActivity.addCoins(AppUtils.baseCoins() * 3, "${(AppUtils.baseCoins() * 3)} coins added for sleep well.")
                // Sets the day's sleep flag, so a second claim on the same date only shows the
                // already-collected toast.
                taskActivity.prefs.edit().putBoolean("sleep_$todayDate", true).apply()
            }
        } else AppUtils.showMessageDialog(
            taskActivity,
            getString(R.string.sleep_well),
            getString(R.string.sleep_warning)
        )
    }

    /**
     * Keeps a capped list of recent awards in one JSON string, newest first, then always sends the
     * new entry to the server, even when the stored history could not be parsed.
     */
    private fun saveCoinHistory(entry: JSONObject) {
        var array: JSONArray?
        var newArray = JSONArray()
        // A missing key defaults to an empty JSON array; a stored value that is not valid JSON
        // throws, and then the history is left unchanged.
        val arrayStr = prefs.getString(AppUtils.historyKey(), "[]")
        try {
            array = JSONArray(arrayStr)
            // Newest entry first, followed by at most 16 older entries
            newArray.put(entry)
            var i = 0
            val l = array.length()
            while (i < l) {
                // Only old indices 0 to 15 are copied. With 20 stored entries the result holds the
                // new one plus 16 older ones, 17 in all, and the last 4 are dropped. An item that
                // is not a JSON object is skipped without stopping the loop.
                if (i <= 15) {
                    try {
                        newArray.put(array.getJSONObject(i))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                i++
            }
            array = newArray
            prefs.edit().putString(AppUtils.historyKey(), array.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        syncCoinsToServer(entry)
    }

    /**
     * Posts the award with the user id, "main_id", message and amount. A cancelable progress
     * dialog is shown until either callback dismisses it.
     */
    private fun syncCoinsToServer(entry: JSONObject) {
        // Falls back to "0" when no main id has been stored.
        val mainId = prefs.getString("main_id", "0")
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(true)
        progressDialog.setMessage(resources.getString(R.string.please_wait))
        progressDialog.show()
        // The "id" and "money" values were stored as numbers; getString returns their text form,
        // as org.json converts numbers to strings.
        HttpRequest.post(AppUtils.addCoinsUrl())
            .addParam("id", entry.getString("id"))
            .addParam("main_id", mainId)
            .addParam("msg", entry.getString("msg"))
            .addParam("money", entry.getString("money"))
            .setTag("test")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : ResponseListener {
                override fun onSuccess(response: JSONObject) {
                    progressDialog.dismiss()
                    AppUtils.showMessageDialog(this@TaskActivity, getString(R.string.congratulation), "${entry.getString("money")} coins added successfully.")
                    // AppUtils.onCoinsAdded receives this activity only after the server accepted
                    // the award.
                    AppUtils.onCoinsAdded(this@TaskActivity)
                }

                // On failure, only the dialog and a toast are handled here, while the balance and
                // history written earlier stay as they are.
                override fun onError(error: ApiError) {
                    progressDialog.dismiss()
                    Toast.makeText(this@TaskActivity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Releases whichever ads loadAds created; both fields stay null when ads were turned off.
     */
    public override fun onDestroy() {
        super.onDestroy()
        if (interstitialAd != null) interstitialAd!!.destroy()
        if (bannerAd != null) bannerAd!!.destroy()
    }

    override fun onRestart() {
        super.onRestart()
        // Any restart while a rating is pending credits a flat 5 coins. It then clears the flag,
        // hides the row and stores "rating", so the offer disappears on this screen and on later
        // visits.
        if (awaitingRating) {
            addCoins(5, "5 coins added for giving 5 stars.")
            awaitingRating = false
            val coinLayout: RelativeLayout = findViewById(ViewIds.ratingLayout)
            coinLayout.setVisibility(View.GONE)
            prefs.edit().putBoolean("rating", true).apply()
        }
    }

    /**
     * The toolbar home arrow reuses onBackPressed to get its exit animation, and the superclass
     * result is still returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
