/*
 * Robolectric tests that drive the account screens end to end against AppHost's backend: login
 * with a referral code, a returning user's token, malformed replies, skipping, the leaderboard and
 * profiles, and refer and earn. Each test seeds users straight into the backend's user list and
 * saved state into the app's preferences. It then clicks real views and calls AppHost.settle so
 * the backend's replies reach the main looper before it asserts. AppHost.start runs before every
 * test so the app talks to that backend.
 */
package app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.StubBackend
import coders.hub.daily.game.R
import com.jalretor.india.Leaderboard
import com.jalretor.india.LoginActivity
import com.jalretor.india.ProfileActivity
import com.jalretor.india.ReferAndEarn
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import utils.AppUtils
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * This is the same preferences file the app reads, so writes here act as the app's saved
     * login, coins and codes.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppUtils.prefsName(), Context.MODE_PRIVATE)

    @Before
    fun start() = AppHost.start()

    /**
     * The id is one past the backend's current user count, so users created in order get
     * consecutive ids.
     */
    private fun user(name: String, coins: Int, lastLogin: String) =
        StubBackend.User(AppHost.backend.users.size + 1, "google", name).also {
            it.name = name
            it.coins = coins
            it.lastLogin = lastLogin
            // The profile request later sends this appId, which the leaderboard test checks.
            it.appId = "app-$name"
            AppHost.backend.users.add(it)
        }

    @Test
    fun loginReferralAndCoinSyncOnHome() {
        val owner = user("Owner", 0, "")
        // These saved values stand for an earlier session. The owner's code pre-fills the
        // reference field, and the 10 coins are the base of the 110 checked at the end.
        prefs.edit().putLong("user_id", 7).putInt("coins", 10).putString("refer_code", owner.code).apply()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.relative_layout_google_login).performClick()
        // The Google button starts a sign-in for result with request code 9001.
        assertEquals(9001, shadowOf(login).nextStartedActivityForResult.requestCode)

        // This calls loginToServer directly, skipping the Google SDK. Ann is not yet a backend
        // user, so she counts as new.
        login.loginToServer("g-ann", "g-ann", "Ann", "google", "https://example.com/ann.png")
        AppHost.settle(1500)
        assertEquals("Ann", prefs.getString("name", ""))
        // A new user sees the reference code panel in place of the Google button.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.relative_layout_reference_coode).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.relative_layout_google_login).visibility)
        val code = login.findViewById<EditText>(R.id.edit_text_reference_code)
        assertEquals(owner.code, code.text.toString())

        // A three-character code is rejected with a toast before any referral is accepted.
        code.setText("DG1")
        login.findViewById<View>(R.id.btn_send_code).performClick()
        assertEquals("Reference key is very short. Try to use another one.", ShadowToast.getTextOfLatestToast())
        code.setText(owner.code)
        login.findViewById<View>(R.id.btn_send_code).performClick()
        AppHost.settle()
        assertEquals(login.getString(R.string.refer_applied), ShadowToast.getTextOfLatestToast())
        assertTrue(login.isFinishing)

        // The checks run after the home launch and its coin sync. The total is 10 saved + 100 from
        // the referral = 110, the referral message is first in local history, and the owner's
        // bonus is 50.
        val main = AppHost.launchMain()
        AppHost.settle()
        assertEquals(110, prefs.getInt("coins", 0))
        assertEquals("100 coins added from referral code.", JSONArray(prefs.getString(AppUtils.historyKey(), "[]")).getJSONObject(0).getString("msg"))
        assertEquals("Ann", main.findViewById<TextView>(R.id.header_text).text)
        assertEquals(50, owner.bonus)
    }

    @Test
    fun returningUserLoginSendsTheTokenAndCloses() {
        user("Ben", 0, "")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Ben already exists in the backend, so this login takes the returning-user path.
        login.loginToServer("Ben", "Ben", "Ben", "google", "")
        AppHost.settle(3000)
        val sent = AppHost.backend.received.last()
        // Comparing pairs checks the path and the sent id in one assertion.
        assertEquals("token" to prefs.getString("main_id", ""), sent.first to sent.second["id"])
        assertTrue(login.isFinishing)
    }

    @Test
    fun repliesWithoutTheirFieldsShowAnErrorAndChangeNothing() {
        // Only login is answered, with success but none of its other fields. Every other path gets
        // HTTP 500.
        AppHost.answer(mapOf("login" to """{"success":1}"""))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.loginToServer("g-cy", "g-cy", "Cy", "google", "")
        AppHost.settle()
        assertEquals(login.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
        // The dialog is closed even on failure, and no main_id is saved.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("", prefs.getString("main_id", ""))

        // A success value of "yes" must not count as an applied referral, so the login stays open.
        AppHost.answer(mapOf("refer" to """{"success":"yes"}"""))
        login.submitReferenceCode("DG1001")
        AppHost.settle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(login.isFinishing)

        // An empty sync reply leaves the saved 10 coins unchanged.
        AppHost.answer(mapOf("sync_coins" to "{}"))
        prefs.edit().putString("main_id", "5").putString("image", "").putInt("coins", 10).apply()
        AppHost.launchMain()
        AppHost.settle()
        assertEquals(10, prefs.getInt("coins", 0))
    }

    @Test
    fun skipClosesTheLogin() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.text_view_skip_login).performClick()
        assertTrue(login.isFinishing)
    }

    @Test
    fun leaderboardNeedsLoginAndOpensProfiles() {
        // The last logins are built from the test's own clock: Top today and Second yesterday,
        // each at 08:00:00.
        val day = Calendar.getInstance()
        user("Top", 900_000, SimpleDateFormat("yyyy-MM-dd").format(day.time) + " 08:00:00")
        day.add(Calendar.DATE, -1)
        user("Second", 800_000, SimpleDateFormat("yyyy-MM-dd").format(day.time) + " 08:00:00")
        val main = AppHost.launchMain()
        // With no main_id the click only shows a toast and opens nothing.
        main.findViewById<View>(R.id.leaderboard).performClick()
        assertEquals("Login via Google/Facebook to view Leaderboard.", ShadowToast.getTextOfLatestToast())
        // Any non-empty main_id counts as logged in.
        prefs.edit().putString("main_id", "1").apply()
        main.findViewById<View>(R.id.leaderboard).performClick()
        val board = AppHost.follow(main, Leaderboard::class.java)
        AppHost.settle()
        val list = board.findViewById<RecyclerView>(R.id.leaderboard_list)
        assertEquals(listOf("Top", "900000 Coins", "Online Today"), AppHost.visibleText(AppHost.row(list, 0)))
        assertEquals("Online Yesterday", AppHost.row(list, 1).findViewById<TextView>(R.id.last_login).text)

        AppHost.row(list, 1).performClick()
        val profile = AppHost.follow(board, ProfileActivity::class.java)
        assertEquals("app-Second", AppHost.backend.received.last().second["app_id"])
        // These assertions expect coins divided by 1000: 800000 coins show as "800.0 $", and 10
        // coins later show as "0.01 $".
        assertEquals("800.0 $", profile.findViewById<TextView>(R.id.balance_text).text)

        // The backend answers under its own lock, so holding it keeps the reply until the screen is closed.
        val closed = synchronized(AppHost.backend) {
            // The Leaderboard is destroyed while its request is still held.
            Robolectric.buildActivity(Leaderboard::class.java).setup().also { it.pause().stop().destroy() }
        }
        AppHost.settle()
        // A null adapter shows that the late reply, landing after destroy, did not fill the list.
        assertNull(closed.get().adapter)
    }

    @Test
    fun ownProfileShowsTheServerHistory() {
        // With user_id 31 the server returns no history for this profile, so it shows the
        // no_history_found toast.
        prefs.edit().putLong("user_id", 31).putInt("coins", 1500).putString("name", "Ann").apply()
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("main_profile", true)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        AppHost.settle()
        assertEquals(profile.getString(R.string.no_history_found), ShadowToast.getTextOfLatestToast())

        // Opening CoinsActivity with user_id 0 is what produces the "new registration" entry that
        // the reopened profile lists with a 0.01 $ balance.
        prefs.edit().putLong("user_id", 0).apply()
        Robolectric.buildActivity(com.jalretor.india.CoinsActivity::class.java).setup()
        AppHost.settle()
        val own = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        AppHost.settle()
        val text = AppHost.visibleText(own.window.decorView)
        assertTrue(text.containsAll(listOf("Ann", "0.01 $", "10 coins added for a new registration.")))
    }

    @Test
    fun referAndEarnNeedsLoginThenCopiesAndShares() {
        val main = AppHost.launchMain()
        main.findViewById<View>(R.id.refer_and_earn).performClick()
        assertEquals("Login via Google/Facebook to Refer & Earn.", ShadowToast.getTextOfLatestToast())
        // The code saved locally is what the Refer and Earn screen shows and copies.
        prefs.edit().putString("main_id", "1").putString("code", "DG1001").apply()
        main.findViewById<View>(R.id.refer_and_earn).performClick()
        val refer = AppHost.follow(main, ReferAndEarn::class.java)
        assertEquals("DG1001", refer.findViewById<TextView>(R.id.code_view).text)
        refer.findViewById<View>(R.id.copy_text).performClick()
        val clipboard = refer.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("DG1001", clipboard.primaryClip!!.getItemAt(0).text)
        refer.findViewById<View>(R.id.invite_now).performClick()
        // The invite starts a chooser, and the share text sits in the intent wrapped inside it.
        val text = shadowOf(refer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text ends with the store link followed by "&referrer=" and the user's code.
        assertTrue(text.endsWith(AppUtils.storeLink() + "&referrer=DG1001"))
    }
}
