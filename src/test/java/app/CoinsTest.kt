/*
 * Robolectric tests for earning coins: the first-visit bonus and the scratch card in
 * CoinsActivity, the timed tasks in TaskActivity, the rate and referral actions, and the History
 * screen. Each test calls AppHost.start() first, drives activities through clicks or synthetic
 * touch events, and then reads the results from three places: the preferences file named by
 * AppUtils.prefsName(), the latest dialog or toast, and the requests recorded in
 * AppHost.backend.received. Rules that depend on the time of day are reached by moving the default
 * time zone. restoreZone puts the zone back after every test.
 */
package app

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PayoutAdapter
import coders.hub.daily.game.R
import com.jalretor.india.CoinsActivity
import com.jalretor.india.History
import com.jalretor.india.LoginActivity
import com.jalretor.india.ProfileActivity
import com.jalretor.india.TaskActivity
import dev.skymansandy.scratchcardlayout.ui.ScratchCardLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CoinsTest {
    /**
     * Captured when the instance is built. JUnit 4 builds a new instance for each test, so this is
     * the zone in effect before that test changed anything.
     */
    private val zone = TimeZone.getDefault()
    /**
     * Tests seed and read keys such as "coins", "user_id" and "main_id" directly in this file to
     * set up and check the app's state.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppUtils.prefsName(), Context.MODE_PRIVATE)

    @Before
    fun start() = AppHost.start()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Makes the device's local time hour:minute now, by choosing its time zone. */
    private fun atLocalTime(hour: Int, minute: Int) {
        val day = 86_400_000L
        // The epoch starts at UTC midnight, so currentTimeMillis() % day is the time of day in
        // UTC. The offset is the wanted time of day minus that. For example, at 14:30 UTC and a
        // target of 06:00, the offset is 21,600,000 − 52,200,000 = −30,600,000 ms (−8.5 h), so
        // local time reads 06:00. The offset stays within ±24 h and so fits in an Int.
        TimeZone.setDefault(SimpleTimeZone(((hour * 3_600_000L + minute * 60_000L) - System.currentTimeMillis() % day).toInt(), "test"))
    }

    /**
     * Formats with the current default zone, so after atLocalTime it gives the shifted local date.
     */
    private fun today() = SimpleDateFormat("dd-MM-yyyy").format(Date())

    /**
     * An absent key parses as an empty array of length 0.
     */
    private fun history() = JSONArray(prefs.getString(AppUtils.historyKey(), "[]"))

    private fun tasks() = Robolectric.buildActivity(TaskActivity::class.java).setup()

    private fun tap(activity: android.app.Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Every tap settles before returning, so assertions that follow see the effects of the
        // click.
        AppHost.settle()
    }

    /**
     * Reads the standard message view of the most recently shown dialog.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    private fun scratch(card: ScratchCardLayout) {
        // Sweeps the centres of a 10×10 grid as one stroke: cell (0,0) sends ACTION_DOWN and the
        // other 99 cells send ACTION_MOVE. On a card 200 px wide, x runs 10, 30, …, 190. No
        // ACTION_UP is sent.
        for (row in 0 until 10) for (column in 0 until 10) {
            val x = (column + 0.5f) * card.width / 10
            val y = (row + 0.5f) * card.height / 10
            card.dispatchTouchEvent(MotionEvent.obtain(0, 0, if (row + column == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0))
        }
    }

    @Test
    fun firstVisitMakesTheProfileAndScratchAddsCoinsOnceADay() {
        val coins = Robolectric.buildActivity(CoinsActivity::class.java).setup().get()
        AppHost.settle()
        // The first visit alone grants 10 coins, records a history entry and sends an add_coins
        // request.
        assertEquals(10, prefs.getInt("coins", 0))
        assertEquals("10 coins added for a new registration.", history().getJSONObject(0).getString("msg"))
        assertEquals("add_coins", AppHost.backend.received.last().first)
        assertEquals(coins.getString(R.string.profile_created), dialogMessage())

        val card = coins.findViewById<ScratchCardLayout>(R.id.scratch_card)
        scratch(card)
        // Scratching before the rewarded video has finished leaves the balance at 10.
        assertEquals(10, prefs.getInt("coins", 0))
        // The rewarded-video callback is called directly, with null, to unlock the card.
        coins.onRewardedVideoCompleted(null)
        scratch(card)
        AppHost.settle()
        // The reward is read from the first word of reward_text, so the test holds whatever amount
        // was drawn.
        val reward = coins.findViewById<TextView>(R.id.reward_text).text.split(" ")[0].toInt()
        assertEquals(10 + reward, prefs.getInt("coins", 0))
        assertEquals("Total Coins: ${10 + reward}", coins.findViewById<TextView>(R.id.total_coins_text).text)

        // A second CoinsActivity on the same day shows the scratched image in place of the card,
        // which is how the once-a-day rule is checked.
        val again = Robolectric.buildActivity(CoinsActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.scratched_image).visibility)
        assertEquals(View.GONE, again.findViewById<View>(R.id.scratch_container).visibility)
    }

    @Test
    fun profileButtonOpensLoginOrProfile() {
        val coins = Robolectric.buildActivity(CoinsActivity::class.java).setup().get()
        // The same activity is clicked twice. The target follows "main_id" as it stands at click
        // time: LoginActivity without it, ProfileActivity with main_profile set once it exists.
        coins.findViewById<View>(R.id.profile_button).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(coins).nextStartedActivity.component!!.className)
        prefs.edit().putString("main_id", "1").apply()
        coins.findViewById<View>(R.id.profile_button).performClick()
        val profile = shadowOf(coins).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertTrue(profile.getBooleanExtra("main_profile", false))
    }

    @Test
    fun wakeUpAndSleepCoinsOnlyInTheirWindowsOnceADay() {
        // A "user_id" is what lets tasks pay out. Without it, tasksWarnWithoutNetworkOrProfile
        // gets the profile warning.
        prefs.edit().putLong("user_id", 7).apply()
        atLocalTime(9, 0)
        var task = tasks().get()
        // 09:00 is outside the wake-up window, so a warning dialog shows and no coins are added.
        tap(task, R.id.wake_up)
        assertEquals(task.getString(R.string.wakeup_warning), dialogMessage())
        atLocalTime(6, 0)
        task = tasks().get()
        tap(task, R.id.wake_up)
        // At 06:00 the first wake-up tap pays 15. A second tap on the same day only toasts, and
        // sleep is refused at that hour.
        assertEquals(15, prefs.getInt("coins", 0))
        assertEquals("15 coins added for wake up.", AppHost.backend.received.last().second["msg"])
        tap(task, R.id.wake_up)
        assertEquals(task.getString(R.string.already_collected_wakeup_coins), ShadowToast.getTextOfLatestToast())
        tap(task, R.id.sleep_well)
        assertEquals(task.getString(R.string.sleep_warning), dialogMessage())

        atLocalTime(21, 0)
        task = tasks().get()
        tap(task, R.id.sleep_well)
        // At 21:00 sleep pays another 15, bringing the total from 15 to 30.
        assertEquals(30, prefs.getInt("coins", 0))
    }

    @Test
    fun waterEveryTwoHours() {
        prefs.edit().putLong("user_id", 7).apply()
        val task = tasks().get()
        tap(task, R.id.glass_of_water)
        assertEquals(10, prefs.getInt("coins", 0))
        tap(task, R.id.glass_of_water)
        // The second tap comes only milliseconds later, so the wait shown is just under two hours
        // and reads 01:59.
        assertTrue(dialogMessage().endsWith("Time left 01:59"))
        // Moving "glass_time" back 7,200,000 ms (two hours) opens the next glass, which pays
        // another 10.
        prefs.edit().putLong("glass_time", System.currentTimeMillis() - 7_200_000L).apply()
        tap(task, R.id.glass_of_water)
        assertEquals(20, prefs.getInt("coins", 0))
    }

    @Test
    fun tasksWarnWithoutNetworkOrProfile() {
        val task = tasks().get()
        tap(task, R.id.glass_of_water)
        assertEquals(task.getString(R.string.profile_warning), ShadowToast.getTextOfLatestToast())
        val manager = task.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(null)
        // This tap still has no profile, yet shows the network toast, so wake-up checks the
        // network before the profile.
        tap(task, R.id.wake_up)
        assertEquals(task.getString(R.string.no_network_bar_text), ShadowToast.getTextOfLatestToast())
        assertEquals(0, prefs.getInt("coins", 0))
    }

    @Test
    fun rateBonusOnReturnAndReferralShare() {
        prefs.edit().putLong("user_id", 7).putString("code", "DG1001").apply()
        val controller = tasks()
        val task = controller.get()
        tap(task, R.id.rate_app)
        assertEquals(task.getString(R.string.market_app_link), shadowOf(task).nextStartedActivity.dataString)
        // The full pause-to-resume cycle stands for coming back from the store. That return pays
        // the 5-coin rating bonus and hides rating_layout.
        controller.pause().stop().restart().start().resume()
        AppHost.settle()
        assertEquals(5, prefs.getInt("coins", 0))
        assertEquals(View.GONE, task.findViewById<View>(R.id.rating_layout).visibility)

        tap(task, R.id.share_referral)
        // Share goes through a chooser, so the text is read from the Intent wrapped in
        // EXTRA_INTENT. It ends with the store link plus the saved "code" as referrer.
        val text = shadowOf(task).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.endsWith(AppUtils.storeLink() + "&referrer=DG1001"))
    }

    @Test
    fun historyKeepsTheNewestAndSixteenMore() {
        // Seeds 20 old entries so the trim can be seen.
        val old = JSONArray((1..20).map { JSONObject().put("msg", "old $it") })
        prefs.edit().putLong("user_id", 7).putString(AppUtils.historyKey(), old.toString()).apply()
        tap(tasks().get(), R.id.glass_of_water)
        // The new entry goes first and the list is cut to 17. The result is the new entry plus old
        // 1–16, so index 16 is "old 16" and the oldest four are dropped.
        assertEquals(17, history().length())
        assertEquals("10 coins added for a glass of water.", history().getJSONObject(0).getString("msg"))
        assertEquals("old 16", history().getJSONObject(16).getString("msg"))
    }

    @Test
    fun historyShowsLocalEarningsWithTotals() {
        // 2500 coins must show as "2.5 $", which is 1000 coins to the dollar.
        prefs.edit().putInt("coins", 2500)
            .putString(AppUtils.historyKey(), """[{"msg":"5 coins added","date":"01-12-2026","money":5}]""").apply()
        // tr_flag selects the locally stored history. Without it (see the next test) the screen
        // asks the server.
        val intent = Intent(RuntimeEnvironment.getApplication(), History::class.java).putExtra("tr_flag", true)
        val history = Robolectric.buildActivity(History::class.java, intent).setup().get()
        val text = AppHost.visibleText(history.window.decorView)
        assertTrue(text.containsAll(listOf("2500 Coins", "2.5 $", today(), "5 coins added", "+5")))
    }

    @Test
    fun serverHistoryColoursEachStatus() {
        val history = Robolectric.buildActivity(History::class.java).setup().get()
        AppHost.settle()
        // The server returns no rows here, so only the no-history toast appears.
        assertEquals(history.getString(R.string.no_history_found), ShadowToast.getTextOfLatestToast())
        val rows = JSONArray(listOf("Approved", "Pending", "Rejected").map {
            JSONObject().put("ch_name", "Gift Card").put("ch_rs", "$1").put("ch_coins", 1000).put("status", it).put("app_id", "7")
        })
        val list = history.findViewById<RecyclerView>(R.id.history_list)
        list.layoutManager = LinearLayoutManager(history)
        // The adapter is attached by hand with three rows, one per status, so each status colour
        // can be checked.
        list.adapter = PayoutAdapter(rows, history)
        // settle(50) gives the list time to lay out rows before they are read.
        AppHost.settle(50)
        val colours = (0..2).map { (AppHost.row(list, it).findViewById<View>(R.id.text_view_item_payout_points).background as ColorDrawable).color }
        assertEquals(listOf(R.color.approved, R.color.pending, R.color.rejected).map { history.getColor(it) }, colours)
        // The points label joins ch_coins and ch_rs with "=".
        assertEquals("1000=$1", AppHost.row(list, 0).findViewById<TextView>(R.id.text_view_item_payout_coins).text)
    }
}
