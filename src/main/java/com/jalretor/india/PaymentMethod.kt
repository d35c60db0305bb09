/*
 * Shows one redeem option passed in through intent extras and turns a withdraw tap into two
 * chained POST requests. onCreate fills the price, title, instruction and image from the extras.
 * onWithdrawClick checks login, balance, email and payment text, then calls requestWithdrawal,
 * which posts a message built from the inputs and the stored history. Only when that request
 * succeeds does it clear the inputs, store a new user_id, set the stored balance to 0 and call
 * submitPayment, which posts the withdrawal fields and shows a dialog based on the reply. The
 * progress bar's visibility serves as the busy flag that each tap checks.
 */
package com.jalretor.india

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import coders.hub.daily.game.R
import ui.ViewIds
import org.json.JSONArray
import org.json.JSONObject
import utils.AppUtils
import com.bumptech.glide.Glide
import common.Priority
import error.ApiError
import listener.ResponseListener
import networking.HttpRequest

class PaymentMethod : AppCompatActivity() {
    /**
     * Coin cost of this option from the ch_coins extra, 0 when absent; the stored balance must be
     * at least this before a withdrawal is sent.
     */
    private var coins = 0
    /**
     * Read from ch_name in onCreate and passed unchanged to submitPayment; it can only be set
     * inside this class.
     */
    var name: String? = null
        private set
    /**
     * Read from ch_image; Glide loads it only when it starts with http, and it is passed to
     * submitPayment as is.
     */
    var imageUrl: String? = null
        private set
    private lateinit var preferences: SharedPreferences
    /**
     * Display-only price text from ch_rs, shown in front of the coin count.
     */
    private var rupees: String? = null
    /**
     * From ch_url; when it does not start with http, it is shown as instruction text above the
     * payment_instruction string.
     */
    private var url: String? = null
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_top_fade, R.anim.slide_out_bottom_fade)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_method)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
        // ch_url and ch_image must both be present, because the checks below dereference url and
        // imageUrl with !!.
        imageUrl = intent.getStringExtra("ch_image")
        name = intent.getStringExtra("ch_name")
        rupees = intent.getStringExtra("ch_rs")
        url = intent.getStringExtra("ch_url")
        coins = intent.getIntExtra("ch_coins", 0)
        // For example, ch_rs "10" with 5000 coins shows "10 = 5000 Coins"; a missing ch_rs shows
        // as "null".
        findViewById<TextView>(ViewIds.priceText).setText(rupees + " = " + coins + " Coins")
        findViewById<TextView>(ViewIds.titleText).setText(name)
        if (!url!!.startsWith("http")) findViewById<TextView>(ViewIds.instructionText).setText(
            url + "\n\n" + getString(R.string.payment_instruction)
        )
        // Must be assigned before the click handlers can run, since onWithdrawClick and both
        // request callbacks read it.
        preferences = getSharedPreferences(AppUtils.prefsName(), MODE_PRIVATE)
        if (imageUrl!!.startsWith("http")) Glide.with(this).load(imageUrl).placeholder(R.drawable.fallback).error(R.drawable.fallback).into(findViewById<ImageView>(ViewIds.itemImage))
        // This is only a warning; the screen still loads and a withdrawal can still be attempted.
        if (!AppUtils.isNetworkAvailable(this)) Toast.makeText(this, getString(R.string.no_network_bar_text), Toast.LENGTH_LONG).show()

        // History button click
        findViewById<ImageView>(ViewIds.historyButton).setOnClickListener { view: View? -> openHistory(view) }

        // Withdraw button click
        findViewById<Button>(ViewIds.withdrawButton).setOnClickListener { view: View? -> onWithdrawClick(view) }
    }

    /**
     * The toolbar home button runs onBackPressed, so it plays the same exit animation as the back
     * key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openHistory(view: View?) {
        startActivity(Intent(this, History::class.java))
        overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: busy, login (main_id
     * stored), balance, email format, then payment text length.
     */
    private fun onWithdrawClick(view: View?) {
        // A tap while a request is still running sends nothing more.
        if (findViewById<ProgressBar>(ViewIds.progressBar).visibility == View.VISIBLE) return
        if (!preferences.contains("main_id")) {
            Toast.makeText(this@PaymentMethod, "Login via Google/Facebook to withdraw payment.", Toast.LENGTH_SHORT).show()
            return
        }

        // Validate email and payment info
        val email = findViewById<EditText>(ViewIds.emailInput).getText().toString()
        // The balance is read from local preferences. For example, 4000 stored against a 5000-coin
        // option fails the next check.
        val totalCoins = preferences.getInt("coins", 0)

        // Check minimum coins
        if (totalCoins < coins) {
            Toast.makeText(this@PaymentMethod, "You need minimum " + coins + " coins!", Toast.LENGTH_SHORT).show()
            return
        }
        if (!isValidEmail(email)) {
            Toast.makeText(this@PaymentMethod, "Please enter email id", Toast.LENGTH_SHORT).show()
            return
        }
        // Only length is checked: "abcd" is rejected and "abcde" passes.
        if (findViewById<EditText>(ViewIds.paymentInput).getText().toString().length < 5) {
            Toast.makeText(this@PaymentMethod, "Please enter payment/address information", Toast.LENGTH_SHORT).show()
            return
        }

        // Submit withdrawal request
        requestWithdrawal(email, totalCoins)
    }

    private fun requestWithdrawal(email: String, totalCoins: Int) {
        // Showing the bar also makes onWithdrawClick ignore taps until a callback hides it again.
        findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(View.VISIBLE)
        // Converts the whole stored balance, not this option's cost, at 1000 coins per unit. For
        // example, 2500 coins gives "$2.5", and the same text is passed on to submitPayment.
        val totalRupees = "$" + totalCoins.toDouble() / 1000
        val mainId = preferences.getString("main_id", "0")
        val itemName = findViewById<TextView>(ViewIds.titleText).getText()
        val paymentInfo = findViewById<EditText>(ViewIds.paymentInput).getText()
        // The message field packs the item title, main id, coins, converted amount, payment text
        // and stored history JSON ("[]" when none is stored); the name field carries the stored
        // user_id.
        HttpRequest
            .post(AppUtils.baseUrl() + AppUtils.feedbackPath())
            .addParam("email", email)
            .addParam("name", preferences.getLong("user_id", 0).toString())
            .addParam("message", "From Daily Game:- " + itemName + ", Main Id:" + mainId + ", Coins: " + totalCoins + " = " + totalRupees + ", " + paymentInfo + "<br><br>" + preferences.getString(AppUtils.historyKey(), JSONArray().toString()))
            .setTag("test")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : ResponseListener {
                // The response body is not inspected, so any successful reply moves on to the
                // second request.
                override fun onSuccess(response: JSONObject) {
                    findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(View.GONE)
                    // Clear input fields
                    findViewById<EditText>(ViewIds.emailInput).getText().clear()
                    findViewById<EditText>(ViewIds.paymentInput).getText().clear()
                    // apply updates the in-memory preferences at once, so submitPayment reads this
                    // new time-based user_id rather than the one sent above.
                    preferences.edit().putLong("user_id", System.currentTimeMillis()).apply()
                    // The stored balance drops to 0 here, before the second request's outcome is
                    // known.
                    preferences.edit().putInt("coins", 0).apply()
                    submitPayment(email, totalRupees, imageUrl, name, totalCoins)
                }

                // On failure the inputs are still cleared, but the balance and user_id stay as
                // they were and submitPayment is not called.
                override fun onError(error: ApiError) {
                    findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(View.GONE)
                    findViewById<EditText>(ViewIds.emailInput).getText().clear()
                    findViewById<EditText>(ViewIds.paymentInput).getText().clear()
                    Toast.makeText(this@PaymentMethod, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Second request. It sends the ids as stored at this moment together with the email, converted
     * amount, image, name and coin count from the first step.
     */
    private fun submitPayment(email: String, totalRupees: String, imageUrl: String?, name: String?, totalCoins: Int) {
        Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show()
        findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(View.VISIBLE)
        HttpRequest
            .post(AppUtils.withdrawUrl())
            .addParam("main_id", preferences.getString("main_id", "0"))
            .addParam("user_id", preferences.getLong("user_id", 0).toString())
            .addParam("email", email)
            .addParam("ch_rs", totalRupees)
            .addParam("ch_image", imageUrl)
            .addParam("ch_name", name)
            .addParam("ch_coins", totalCoins.toString())
            .setTag("test")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : ResponseListener {
                override fun onSuccess(response: JSONObject) {
                    findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(View.GONE)
                    // optInt gives 0 when success is missing or not a number, so that case falls
                    // through to the retry dialog.
                    if (response.optInt("success") == 1) {
                        AppUtils.showMessageDialog(this@PaymentMethod, getString(R.string.congratulation), "You will get your payment/product shortly after verification.")
                    } else {
                        AppUtils.showMessageDialog(this@PaymentMethod, "Oops!!", "Please try again or contact us now!")
                    }
                }

                // This path and a success flag other than 1 both end in the same retry dialog.
                override fun onError(error: ApiError) {
                    findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(View.GONE)
                    AppUtils.showMessageDialog(this@PaymentMethod, "Oops!!", "Please try again or contact us now!")
                }
            })
    }

    private fun isValidEmail(email: CharSequence?): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
