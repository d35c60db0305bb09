/*
 * Runs the home screen of a coin-rewards app: a navigation drawer, a list of radio categories, and
 * shortcut tiles that open other screens. onCreate wires the drawer, the click handlers and a
 * BillingManager for the single product "1", builds the category list, then runs the package and
 * signature check, the version check, the install-referrer lookup and the notification permission
 * request. onResume refreshes the header and profile from SharedPreferences, sends the local coin
 * count to the server, and opens any URL that arrived with the launch intent. The preference file
 * is the state shared by every handler, so prefs must be set in onCreate before any of them run.
 */
package com.jalretor.india

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coders.hub.daily.game.R
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView
import com.jalretor.india.models.RadioDataModel
import billing.BillingListener
import billing.BillingManager
import billing.ProductPrice
import billing.PurchaseInfo
import networking.HttpRequest
import ui.ViewIds
import common.Priority
import utils.AppUtils
import error.ApiError
import listener.ResponseListener
import app.adapters.RadioAdapter
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate and read with !! everywhere else, including from InstallReferrerListener, so
     * nothing may touch it before onCreate assigns it.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Filled once by loadRadioCategories before the adapter is created; RadioAdapter is given this
     * same list.
     */
    private val radioModels: ArrayList<RadioDataModel> = ArrayList()
    /**
     * The "url" extra of the launch intent, held until onResume opens it once and then clears it.
     */
    private var pendingUrl: String? = null
    /**
     * The most recent outgoing intent; it is rebuilt for each navigation and nothing reads it
     * back.
     */
    private var lastIntent = Intent()
    /**
     * Price of product "1" as reported by onPricesUpdated; it stays null until prices arrive, and
     * showPremiumDialog formats it as it stands.
     */
    private var price:String?=null
    private var billingManager: BillingManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbarItem: Toolbar = findViewById(ViewIds.toolbar)
        setSupportActionBar(toolbarItem)

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        // The toggle's own drawer indicator is turned off, so the custom hamburger icon and the
        // click listener below open the drawer instead.
        val drawerToggle = ActionBarDrawerToggle(
            this, findViewById<DrawerLayout>(ViewIds.drawerLayout), findViewById<Toolbar>(
                ViewIds.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerToggle.setDrawerIndicatorEnabled(false)
        drawerToggle.setToolbarNavigationClickListener(View.OnClickListener { drawerLayout.openDrawer(GravityCompat.START) })
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_humburger_icon)
        findViewById<DrawerLayout>(ViewIds.drawerLayout).addDrawerListener(drawerToggle)
        drawerToggle.syncState()

        // Only read when extras exist; a notification or link launch that carries "url" ends up in
        // onResume.
        if (intent.extras != null) {
            pendingUrl = this.intent.getStringExtra("url")
        }

        findViewById<NavigationView>(ViewIds.navView).findViewById<RelativeLayout>(ViewIds.navRateApp).setOnClickListener {
            showRatingDialog()
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
        }

        // Builds a plain-text share of the share message plus the store link and lets the user
        // pick the target app.
        findViewById<NavigationView>(ViewIds.navView).findViewById<RelativeLayout>(ViewIds.navShare).setOnClickListener {
            lastIntent = Intent(Intent.ACTION_SEND)
            lastIntent.type = "text/plain"
            lastIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + " " + AppUtils.appLink())
            startActivity(Intent.createChooser(lastIntent, getString(R.string.share_via)))
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
        }

        findViewById<NavigationView>(ViewIds.navView).findViewById<RelativeLayout>(ViewIds.navFeedback).setOnClickListener {
            showFeedbackDialog("Feedback")
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
        }

        findViewById<NavigationView>(ViewIds.navView).findViewById<RelativeLayout>(ViewIds.navHome).setOnClickListener {
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
        }

        prefs = getSharedPreferences(AppUtils.prefsName(), Context.MODE_PRIVATE)
        // Product "1" is the only product this screen buys, restores or prices.
        billingManager = BillingManager(this, listOf("1"), emptyList(), emptyList(), getString(R.string.license_key), true)
        billingManager!!.addListener(object : BillingListener {
            // A purchase and a restore of "1" both save "remove_ads" in preferences and set the
            // AppUtils flag; only a fresh purchase shows the success toast.
            override fun onProductPurchased(purchaseInfo: PurchaseInfo) {
                if (purchaseInfo.sku == "1") {
                    prefs!!.edit().putBoolean("remove_ads", true).apply()
                    AppUtils.setAdsRemoved(true)
                    Toast.makeText(this@MainActivity, getString(R.string.purchased_success), Toast.LENGTH_LONG).show()
                }
            }

            override fun onProductRestored(purchaseInfo: PurchaseInfo) {
                if (purchaseInfo.sku == "1") {
                    prefs!!.edit().putBoolean("remove_ads", true).apply()
                    AppUtils.setAdsRemoved(true)
                }
            }

            override fun onPricesUpdated(iapKeyPrices: Map<String, ProductPrice>) {
                try{
                    // If the map has no entry for "1", the !! throws, the exception is caught, and
                    // price keeps its previous value.
                    price=iapKeyPrices["1"]!!.price
                } catch (ex: NullPointerException) {
                    ex.printStackTrace()
                }
            }
        })

        // Reads the stored favourites array, defaulting to "[]" when absent, and stages it with a
        // title in AppUtils before ShowAllActivity starts. The recently-played item below does the
        // same with its own key.
        findViewById<NavigationView>(ViewIds.navView).findViewById<RelativeLayout>(ViewIds.navFavourites).setOnClickListener {
            var favArray = JSONArray()
            val prevData = prefs!!.getString(AppUtils.favouritesKey(), favArray.toString())
            favArray = JSONArray(prevData)
            AppUtils.setHistoryItems(favArray)
            val favName = getString(R.string.favourites)
            AppUtils.setCurrentTitle(favName)
            lastIntent = Intent(this, ShowAllActivity::class.java)
            startActivity(lastIntent)
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
        }

        findViewById<NavigationView>(ViewIds.navView).findViewById<RelativeLayout>(ViewIds.navRecentlyPlayed).setOnClickListener {
            var recentArray = JSONArray()
            val prevData = prefs!!.getString(AppUtils.recentlyPlayedKey(), recentArray.toString())
            recentArray = JSONArray(prevData)
            AppUtils.setHistoryItems(recentArray)
            val recentName = getString(R.string.recently_played)
            AppUtils.setCurrentTitle(recentName)
            lastIntent = Intent(this, ShowAllActivity::class.java)
            startActivity(lastIntent)
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
        }

        findViewById<NavigationView>(ViewIds.navView).findViewById<RelativeLayout>(ViewIds.navRemoveAds).setOnClickListener {
            // Shows the purchase offer only while "remove_ads" is unset; once bought, the same
            // success toast is repeated instead.
            if (!prefs!!.getBoolean("remove_ads", false)) {
                showPremiumDialog()
            } else {
                Toast.makeText(this, getString(R.string.purchased_success), Toast.LENGTH_LONG).show()
            }
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
        }

        findViewById<NavigationView>(ViewIds.navView).findViewById<RelativeLayout>(ViewIds.navFaq).setOnClickListener {
            lastIntent = Intent(this, WebviewActivity::class.java)
            lastIntent.putExtra("url", getString(R.string.faq_url))
            lastIntent.putExtra("name", getString(R.string.faq))
            startActivity(lastIntent)
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
        }

        findViewById<NavigationView>(ViewIds.navView).findViewById<RelativeLayout>(ViewIds.navDisclaimer).setOnClickListener {
            lastIntent = Intent(this, WebviewActivity::class.java)
            lastIntent.putExtra("url", getString(R.string.disclaimer_url))
            lastIntent.putExtra("name", getString(R.string.disclaimer))
            startActivity(lastIntent)
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
        }

        findViewById<LinearLayout>(ViewIds.referAndEarn).setOnClickListener {
            // Having a stored "main_id" counts as logged in; Leaderboard uses the same gate.
            if (prefs!!.contains("main_id")) {
                lastIntent = Intent(this, ReferAndEarn::class.java)
                startActivity(lastIntent)
                overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
            } else {
                Toast.makeText(this, "Login via Google/Facebook to Refer & Earn.", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<NavigationView>(ViewIds.navView).findViewById<RelativeLayout>(ViewIds.navMoreApps).setOnClickListener {
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
            lastIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.developer_link)))
            startActivity(lastIntent)
        }

        findViewById<LinearLayout>(ViewIds.history).setOnClickListener {
            val intent = Intent(this, History::class.java)
            intent.putExtra("tr_flag", true)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
        }

        findViewById<LinearLayout>(ViewIds.redeem).setOnClickListener {
            startActivity(Intent(this, RedeemActivity::class.java))
            overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
        }

        findViewById<LinearLayout>(ViewIds.tasks).setOnClickListener {
            startActivity(Intent(this, TaskActivity::class.java))
            overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
        }

        findViewById<ImageView>(ViewIds.leaderboard).setOnClickListener {
            if(prefs!!.contains("main_id")) {
                lastIntent = Intent(this, Leaderboard::class.java)
                startActivity(lastIntent)
                overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
            } else {
                Toast.makeText(this, "Login via Google/Facebook to view Leaderboard.", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<ImageView>(ViewIds.search).setOnClickListener {
            lastIntent = Intent(this, SearchActivity::class.java)
            // Resets the shared ready flag and title before SearchActivity opens.
            AppUtils.ready = false
            val appName = getString(R.string.app_name)
            AppUtils.setCurrentTitle(appName)
            startActivity(lastIntent)
            overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
        }

        findViewById<LinearLayout>(ViewIds.coins).setOnClickListener {
            if(!AppUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.no_network_bar_text), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            lastIntent = Intent(this, CoinsActivity::class.java)
            startActivity(lastIntent)
            overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
        }

        // Categories must be loaded before the adapter is built, because the adapter is handed
        // radioModels directly.
        loadRadioCategories()
        findViewById<RecyclerView>(ViewIds.radioList).setHasFixedSize(true)
        val radioAdapter = RadioAdapter(this, radioModels)
        findViewById<RecyclerView>(ViewIds.radioList).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(ViewIds.radioList).adapter = radioAdapter

        // An active VPN shows a toast and finishes the activity; finish() does not return early,
        // so the checks below still run.
        if(AppUtils.isVpnActive()) {
            Toast.makeText(this, getString(R.string.turn_off_vpn), Toast.LENGTH_SHORT).show()
            finish()
        }

        // Each of these may start another screen or dialog: the signature check can call
        // forceUpdate, the version check can show the update dialog, and the referrer lookup runs
        // asynchronously.
        verifyAppSignature()
        checkForUpdate()
        checkInstallReferrer()

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested with
        // code 777 only there and only if not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 777
                )
            }
        }
    }

    /**
     * Back first closes an open drawer; only a closed drawer lets the activity handle back
     * normally.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(ViewIds.drawerLayout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Releases the billing connection created in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (billingManager != null) {
            billingManager!!.destroy()
        }
    }

    override fun onResume() {
        super.onResume()
        // A non-zero "user_id" shows the stored coin total in the header.
        if (prefs!!.getLong("user_id", 0) != 0L) {
            findViewById<TextView>(ViewIds.headerText).text = "Total Coins: ${prefs!!.getInt("coins", 0)}"
        }
        // A stored "image" means a profile exists. In that case the header text is replaced with
        // the name, the picture is loaded with a fallback drawable, and the local coins are synced
        // with the server.
        if (prefs!!.contains("image")) {
            Glide.with(this).load(prefs!!.getString("image", "")).placeholder(coders.hub.daily.game.R.drawable.fallback).error(coders.hub.daily.game.R.drawable.fallback).into(findViewById<ImageView>(ViewIds.profileImage))
            findViewById<TextView>(ViewIds.headerText).text = prefs!!.getString("name", "")
            syncCoins(prefs!!.getInt("coins", 0))
        }
        if (pendingUrl != null) {
            // URLs containing either of the two listed hosts go to whatever app handles
            // ACTION_VIEW; every other URL opens in WebviewActivity, flagged as coming from a
            // notification.
            val intent = if (pendingUrl!!.contains("play.google.com") || pendingUrl!!.contains("youtube.com")) {
                Intent(Intent.ACTION_VIEW, Uri.parse(pendingUrl))
            } else {
                val webIntent = Intent(this, WebviewActivity::class.java)
                webIntent.putExtra("url", pendingUrl)
                webIntent.putExtra("name", getString(R.string.app_name))
                webIntent.putExtra("notification", true)
                webIntent
            }
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
            // Cleared so that later resumes do not open the same URL again.
            pendingUrl = null
        }
    }

    /**
     * Builds a custom rating dialog that cannot be cancelled by touching outside; it closes on
     * "later", on a user rating, or on back.
     */
    private fun showRatingDialog() {
        val dialog = Dialog(this, coders.hub.daily.game.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(coders.hub.daily.game.R.layout.dialog_rating_app)
        val ratingBar = dialog.findViewById<AppCompatRatingBar>(coders.hub.daily.game.R.id.AppCompatRatingBar_dialog_rating_app)
        val laterButton = dialog.findViewById<Button>(coders.hub.daily.game.R.id.button_later)

        laterButton.setOnClickListener {
            dialog.dismiss()
        }
        // Only ratings made by the user act. A rating above 3 (4 or 5 stars) opens the store page,
        // falling back to the web link if no store app handles it. Anything lower opens feedback
        // with the message "Rating 3.0", "Rating 2.0" and so on, since rating is a Float.
        ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, rating, fromUser ->
            if (fromUser) {
                if (rating > 3) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_app_link))))
                    } catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_app_link))))
                    }
                } else {
                    showFeedbackDialog("Rating $rating")
                }
                dialog.dismiss()
            }
        }
        // Returning true consumes every key event. Back dismisses the dialog, and all other keys
        // are swallowed.
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss()
            }
            true
        }
        dialog.show()
    }

    /**
     * Builds radioModels in display order. Unless the custom category name equals the four-dot
     * string, it adds an optional slider entry (id 12, only when the slider list is non-empty) and
     * then the custom category (id 676), followed by each server category in order.
     */
    private fun loadRadioCategories() {
        try {
            if(AppUtils.customCategoryName() != "....") {
                if (AppUtils.sliderList().length() > 0) {
                    val model = RadioDataModel()
                    model.setCatId(12)
                    model.setCatName("slider")
                    model.setCatList(AppUtils.sliderList())
                    radioModels.add(model)
                }
                val custom = RadioDataModel()
                custom.setCatId(676)
                custom.setCatName(AppUtils.customCategoryName())
                custom.setCatList(AppUtils.customCategoryList())
                radioModels.add(custom)
            }
            val catSize = AppUtils.categories().length()
            // Any JSON error stops the loop, but the models already added stay in the list.
            for (i in 0 until catSize) {
                val model = RadioDataModel()
                val jsonObject = AppUtils.categories().getJSONObject(i)
                model.setCatId(jsonObject.getInt("cat_id"))
                model.setCatName(jsonObject.getString("cat_name"))
                model.setCatList(jsonObject.getJSONArray("cat_list"))
                radioModels.add(model)
            }
        } catch (jsonEx: Exception) {
            jsonEx.printStackTrace()
        }
    }

    @SuppressLint("InflateParams")
    fun showPremiumDialog() {
        val alertDialog = AlertDialog.Builder(this).create()
        val convertView = layoutInflater.inflate(coders.hub.daily.game.R.layout.premium_alert, null)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setCancelable(false)
        val okButton = convertView.findViewById<Button>(coders.hub.daily.game.R.id.add)
        val cancelButton = convertView.findViewById<Button>(coders.hub.daily.game.R.id.cancel)
        val radioUrl: TextView = convertView.findViewById(coders.hub.daily.game.R.id.radio_url)
        radioUrl.text = getString(R.string.premium_text_2, price)
        okButton.setOnClickListener {
            billingManager!!.purchase(this, "1")
            alertDialog.dismiss()
        }
        cancelButton.setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.setView(convertView)
        alertDialog.show()
    }

    @SuppressLint("InflateParams")
    fun showFeedbackDialog(message: String) {
        val alertDialog = AlertDialog.Builder(this).create()
        val convertView = layoutInflater.inflate(coders.hub.daily.game.R.layout.add_custom_alert, null)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setCancelable(false)
        val emailId = convertView.findViewById<EditText>(coders.hub.daily.game.R.id.email_id)
        val paymentInfo = convertView.findViewById<EditText>(coders.hub.daily.game.R.id.payment_info)
        paymentInfo.hint = "Feedback"
        val okButton = convertView.findViewById<Button>(coders.hub.daily.game.R.id.submit)
        val cancelButton = convertView.findViewById<Button>(coders.hub.daily.game.R.id.cancel)

        okButton.setOnClickListener {
            val email = emailId.text.toString()
            val info = paymentInfo.text.toString()
            // The email must match the platform email pattern, and the feedback must be at least
            // six characters. For example, "great!" passes while "great" is rejected.
            if(email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, "Please enter correct email id.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if(info.isEmpty() || info.length <= 5) {
                Toast.makeText(this, "Please enter correct feedback.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show()
            // The numeric "user_id" is sent as the name field, and it is "0" when no user is
            // stored. The dialog closes right after sending, and the outcome appears later as a
            // toast from FeedbackResponseListener.
            val request = HttpRequest
                .post(AppUtils.baseUrl()+AppUtils.feedbackPath())
                .addParam("email", email)
                .addParam("name", prefs!!.getLong("user_id", 0).toString())
                .addParam("message", "Daily Game : $message-<br><br>$info")
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build()
            request.getAsJSONObject(FeedbackResponseListener(this))
            alertDialog.dismiss()
        }
        cancelButton.setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.setView(convertView)
        alertDialog.show()
    }

    /**
     * Not cancellable by touching outside; "Update" opens the app link and "Not Now" only
     * dismisses the dialog.
     */
    private fun showUpdateDialog() {
        android.app.AlertDialog.Builder(this).setTitle("Update App").setCancelable(false).setMessage(AppUtils.updateMessage()).setPositiveButton("Update") { _, _ ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.appLink())))
        }.setNegativeButton("Not Now") { dialogInterface, _ ->
            dialogInterface.dismiss()
        }.show()
    }

    /**
     * Sends the stored identity and the local coin count to the server and adopts the server's
     * total. The call is skipped offline, and errors are ignored.
     */
    private fun syncCoins(coins: Int) {
        if(!AppUtils.isNetworkAvailable(this)) {
            return
        }
        val userId = prefs!!.getLong("user_id", 0)
        HttpRequest
            .post(AppUtils.syncCoinsUrl())
            .addParam("id", prefs!!.getString("main_id", ""))
            .addParam("app_id", userId.toString())
            .addParam("name", prefs!!.getString("name", ""))
            .addParam("coins", coins.toString())
            .addParam("image", prefs!!.getString("image", ""))
            .setTag("test")
            .setPriority(Priority.MEDIUM)
            .build().getAsJSONObject(object : ResponseListener {
                override fun onSuccess(response: JSONObject) {
                    // Only success == 1 is handled. A coins value that is not a number aborts
                    // before anything is saved.
                    if(response.optInt("success") == 1) {
                        val allCoins: Int = try {
                            response.getString("coins").toInt()
                        } catch (nfe: NumberFormatException) {
                            nfe.printStackTrace()
                            return
                        }
                        // The server total is saved even when it is lower than the local count,
                        // but only a rise is recorded in history.
                        prefs!!.edit().putInt("coins", allCoins).apply()
                        // A coin increase reported by the server is recorded in the history
                        val earned = allCoins - coins
                        if(earned > 0) {
                            // For example, local 120 and server 170 gives earned 50 and the
                            // referring-app message, 100 gives the referral-code message, and any
                            // other positive difference gets the generic text.
                            val message: String = when (earned) {
                                50 -> {
                                    "50 coins added from referring app."
                                }
                                100 -> {
                                    "100 coins added from referral code."
                                }
                                else -> {
                                    "Some coins added from unknown source."
                                }
                            }
                            val dateFormat: DateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                            val date = Date()
                            val coinsDate = dateFormat.format(date)
                            val msgCoinsDate = JSONObject()
                            msgCoinsDate.put("id", userId)
                            msgCoinsDate.put("msg", message)
                            msgCoinsDate.put("date", coinsDate)
                            msgCoinsDate.put("money", earned)
                            addToRecentHistory(msgCoinsDate)
                        }
                    }
                }
                override fun onError(error: ApiError) { }
            })
    }

    /**
     * Puts resultObj at the front of the stored history and keeps only the first 16 older entries,
     * so the list holds at most 17.
     */
    private fun addToRecentHistory(resultObj: JSONObject) {
        var updated = JSONArray()
        var history = JSONArray()
        val prevData = prefs!!.getString(AppUtils.historyKey(), "[]")
        try {
            // If the stored history does not parse, the outer catch skips the write and the old
            // value stays in place.
            history = JSONArray(prevData)
            // Newest entry first, followed by at most 16 older ones
            updated.put(resultObj)
            val historySize = history.length()
            for (i in 0 until historySize) {
                if (i <= 15) {
                    // Old entries that are not JSON objects are dropped one by one without
                    // stopping the copy.
                    try {
                        updated.put(history.getJSONObject(i))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            prefs!!.edit().putString(AppUtils.historyKey(), updated.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any package name other than the expected one forces the store redirect at once. Otherwise
     * each signing certificate is hashed and compared with the embedded value.
     */
    private fun verifyAppSignature() {
        if(applicationContext.packageName != "coders.hub.daily.game") {
            forceUpdate()
            return
        }
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            for (signature in packageInfo.signatures) {
                val messageDigest = MessageDigest.getInstance("SHA")
                messageDigest.update(signature.toByteArray())
                // Base64 flag 0 is DEFAULT, which appends a line break, so the trim is needed for
                // the comparison to match.
                val base64Key: String = Base64.encode(messageDigest.digest(), 0).toString(Charsets.UTF_8)
                val keyTrim = base64Key.trim()
                val certTrim = "WkZplz2vwHqfLc3iHCs6Pxyw4Lw=".trim()
                // Any certificate other than the expected one sends the user to the store
                if(keyTrim.toString() != certTrim.toString()) {
                    forceUpdate()
                }
            }
        } catch (e: NoSuchAlgorithmException) {
            Log.e("Key", "checkKey()", e)
        } catch (e: Exception) {
            Log.e("Key", "checkKey()", e)
        }
    }

    /**
     * Compares the installed versionCode with the latest one from AppUtils. For example, installed
     * 10 and latest 12 shows the update dialog, while 12 against 12 does not.
     */
    private fun checkForUpdate() {
        val versionCode: Int = packageManager.getPackageInfo(packageName, 0).versionCode
        if(AppUtils.latestVersionCode() > versionCode) {
            showUpdateDialog()
        }
    }

    /**
     * Reports the outcome of the feedback request as a toast; the response body is not read.
     */
    private class FeedbackResponseListener internal constructor(private val activity: MainActivity) : ResponseListener {
        override fun onSuccess(response: JSONObject) {
            Toast.makeText(activity, "Thanks for your feedback.", Toast.LENGTH_LONG).show()
        }
        override fun onError(error: ApiError) {
            Toast.makeText(activity, "Something went wrong...", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Handles the install-referrer connection. On OK it reads the referrer string and ends the
     * connection in every branch, including on exceptions, so the client is released once.
     */
    private class InstallReferrerListener internal constructor(private val client: InstallReferrerClient, private val activity: MainActivity) : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    // Connection established.
                    try {
                        val installReferrerData = client.installReferrer
                        val referrerUrl = installReferrerData.installReferrer
                        val codeLength = referrerUrl.length
                        // Only a referrer of 4 to 9 characters is saved as "refer_code". For
                        // example, a 6-character code is kept, while a longer campaign string is
                        // ignored.
                        if(codeLength in 4..9) {
                            activity.prefs!!.edit().putString("refer_code", referrerUrl).apply()
                        }
                        client.endConnection()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        client.endConnection()
                    }
                }
                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                    client.endConnection()
                }
                InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                    client.endConnection()
                }
                else -> client.endConnection()
            }
        }

        override fun onInstallReferrerServiceDisconnected() { }
    }

    /**
     * The referrer is only looked up while no profile "image" is stored, so it runs before the
     * user has set up a profile.
     */
    private fun checkInstallReferrer() {
        if(prefs!!.contains("image")) {
            return
        }
        val referrerClient = InstallReferrerClient.newBuilder(this).build()
        referrerClient.startConnection(InstallReferrerListener(referrerClient, this))
    }

    /**
     * Opens the store page, falls back to the web link if no store app is present, then shows a
     * toast and finishes this activity.
     */
    fun forceUpdate() {
        try {
            lastIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_app_link)))
            startActivity(lastIntent)
        } catch (e: ActivityNotFoundException) {
            lastIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_app_link)))
            startActivity(lastIntent)
        }
        Toast.makeText(this, getString(R.string.update_app), Toast.LENGTH_SHORT).show()
        finish()
    }
}
