/*
 * Shows the user's saved referral code and lets them copy it or share an invite message. onCreate
 * reads the "code" preference once, shows it, and hands that same string to both click handlers,
 * so a code saved while this screen is open is not picked up until it is created again. The
 * toolbar's home button and the back key both leave through onBackPressed, which plays the
 * slide-out animation.
 */
package com.jalretor.india

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import coders.hub.daily.game.R
import ui.ViewIds
import utils.AppUtils

class ReferAndEarn : AppCompatActivity() {

    private lateinit var codeView: TextView
    private lateinit var prefs: SharedPreferences

    @Suppress("DEPRECATION")
    private fun copyCode(code: String?, view: View) {
        // The clip label "code" only describes the clip, and its text is the code itself; the
        // toast confirms the copy.
        val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText("code", code))
        Toast.makeText(
            this,
            getString(R.string.copy_refer_code),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun shareReferral(code: String?, view: View) {
        // The code appears twice: once in the sentence and once after "&referrer=" at the end of
        // the store link, so code "AB12" ends the text with "&referrer=AB12". An empty code leaves
        // both places blank.
        val shareBody =
            "Download & Sign up with my reference code: " + code + " to get 200 coins.\n\n" +
                    this.getString(R.string.share_text) + " " + AppUtils.storeLink() + "&referrer=" + code
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT, shareBody
        )
        // createChooser shows the share-target picker every time, titled with the app name,
        // instead of reusing a default app.
        startActivity(Intent.createChooser(sharingIntent, resources.getString(R.string.app_name)))
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed has started finishing the activity, so this exit
        // animation replaces the default one.
        overridePendingTransition(R.anim.slide_in_top_fade, R.anim.slide_out_bottom_fade)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_refer_and_earn)
        val toolbar: Toolbar = findViewById(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        codeView = findViewById(R.id.code_view)
        prefs = this.getSharedPreferences(AppUtils.prefsName(), MODE_PRIVATE)
        val copyText = findViewById<TextView>(R.id.copy_text)

        // Defaults to "" when no code is stored, so the screen shows a blank code and copy and
        // share both use the empty string.
        val code = prefs.getString("code", "")
        codeView.text = code

        copyText.setOnClickListener { copyCode(code, it) }

        val inviteNow = findViewById<Button>(R.id.invite_now)
        inviteNow.setOnClickListener { shareReferral(code, it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Sends the toolbar's up arrow through the same exit path as the back key; the method
            // then still returns super's result.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
