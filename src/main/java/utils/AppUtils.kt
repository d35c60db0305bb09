package utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import ui.ViewIds
import java.net.NetworkInterface

/**
 * App-wide state: the catalogue and settings read at launch, what the list screens hand on to each
 * other, prefs keys, ad unit ids and the backend's URLs.
 */
object AppUtils {
    private var firstRun = true
    private var radios = JSONArray()
    private var appLink = ""
    private var versionCode = 0
    private var updateText = ""
    private var blockedUrls = ""
    private var sharedUrls = ""
    // "...." until app_data sets the recommended text; MainActivity then adds the recommended row.
    private var recommendedText = "...."
    private var recommendedGames = JSONArray()
    private var redeemCoins = JSONArray()
    private var slideBanner = JSONArray()
    private var adsRemoved = false

    /** The list that Show all and Search show, and its title. */
    var historyItems = JSONArray()
        private set
    var currentTitle = ""
        private set

    /** True when Search filters historyItems (opened from Show all), false for all categories. */
    var ready = false

    fun prefsName() = "daily_game_prefs"

    fun favouritesKey() = "favourites"

    fun recentlyPlayedKey() = "recently_played"

    fun historyKey() = "coin_history"

    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network reads as offline.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * A null interface list counts as no VPN. Only interfaces that are up and named tun, ppp or
     * pptp count.
     */
    fun isVpnActive(): Boolean = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .any { it.isUp && (it.name.startsWith("tun") || it.name.startsWith("ppp") || it.name.startsWith("pptp")) }

    /**
     * Callers write these fields only through the setters below; the list fields expose the stored
     * array itself.
     */
    fun setFirstRun(firstRun: Boolean) {
        this.firstRun = firstRun
    }

    fun saveRadios(radios: JSONArray) {
        this.radios = radios
    }

    fun categories() = radios

    fun setAppLink(link: String) {
        appLink = link
    }

    fun appLink() = appLink

    fun setVersionCode(code: Int) {
        versionCode = code
    }

    fun latestVersionCode() = versionCode

    fun setUpdateText(text: String) {
        updateText = text
    }

    fun updateMessage() = updateText

    fun setBlockedUrls(urls: String) {
        blockedUrls = urls
    }

    fun setSharedUrls(urls: String) {
        sharedUrls = urls
    }

    fun setRecommendedText(text: String) {
        recommendedText = text
    }

    fun customCategoryName() = recommendedText

    fun setRecommendedGames(games: JSONArray) {
        recommendedGames = games
    }

    fun customCategoryList() = recommendedGames

    fun setRedeemCoins(items: JSONArray) {
        redeemCoins = items
    }

    fun getRedeemItems() = redeemCoins

    fun setSlideBanner(slides: JSONArray) {
        slideBanner = slides
    }

    fun sliderList() = slideBanner

    fun setHistoryItems(items: JSONArray) {
        historyItems = items
    }

    fun setCurrentTitle(title: String) {
        currentTitle = title
    }

    /** The channel list and tapped position of the page being opened. */
    var channels = JSONArray()
        private set
    var position = 0
        private set

    fun saveChannels(channels: JSONArray) {
        this.channels = channels
    }

    fun savePosition(position: Int) {
        this.position = position
    }

    /** The one ad-free flag: set on purchase, read before every banner and interstitial. */
    fun setAdsRemoved(removed: Boolean) {
        adsRemoved = removed
    }

    fun isAdsDisabled() = adsRemoved

    // Placeholders, not issued ad units: this build has no AppLovin SDK key, so no ad ever loads.
    fun bannerAdUnitId() = "placeholder-banner"

    fun interstitialAdUnitId() = "placeholder-interstitial"

    fun rewardedAdUnitId() = "placeholder-rewarded"

    fun baseCoins() = 5

    fun storeLink() = "https://play.google.com/store/apps/details?id=coders.hub.daily.game"

    /**
     * String.format("%s", "a.png") gives "a.png", so the image value is the whole URL.
     */
    fun getImageUrlFormat() = "%s"

    fun showMessageDialog(activity: Activity, title: String, message: String) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }.show()
    }

    /** After the server took new coins: the screen's coin total, if it shows one, is refreshed. */
    fun onCoinsAdded(activity: Activity) {
        // The total comes from the "coins" pref, 0 when it was never written.
        val coins = activity.getSharedPreferences(prefsName(), Context.MODE_PRIVATE).getInt("coins", 0)
        activity.findViewById<TextView>(ViewIds.totalCoinsText)?.text = "Total Coins: $coins"
    }

    /** After the login and referral finished: the screen that opened the login hears it went well. */
    fun onLoginComplete(activity: Activity) {
        // This only sets the result; the caller decides when the activity finishes.
        activity.setResult(Activity.RESULT_OK)
    }

    /** The backend; the system property "backend.url" points it at a server on this machine. */
    fun baseUrl(): String = System.getProperty("backend.url", "http://localhost:8080/")

    fun feedbackPath() = "feedback"

    val loginUrl: String
        get() = baseUrl() + "login"
    val referUrl: String
        get() = baseUrl() + "refer"
    val tokenUrl: String
        get() = baseUrl() + "token"

    fun syncCoinsUrl() = baseUrl() + "sync_coins"

    fun addCoinsUrl() = baseUrl() + "add_coins"

    fun historyUrl() = baseUrl() + "history"

    fun leaderboardUrl() = baseUrl() + "leaderboard"

    fun profileUrl() = baseUrl() + "profile"

    fun withdrawUrl() = baseUrl() + "withdraw"
}
