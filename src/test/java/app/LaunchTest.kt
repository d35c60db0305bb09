/*
 * Robolectric tests of start-up through SplashActivity and MainActivity: the catalogue read into
 * preferences, the fallback to a cached catalogue when the database cannot be read, "url" extras
 * from a notification, the update dialog after a version-code change, and the signature check that
 * sends the user to the store. Each test begins with AppHost.start(), and one test restarts it
 * with a file that does not exist.
 */
package app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.widget.TextView
import com.jalretor.india.MainActivity
import com.jalretor.india.SplashActivity
import com.jalretor.india.WebviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import utils.AppUtils
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * A getter, so the preferences are fetched anew on each use.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(AppUtils.prefsName(), Context.MODE_PRIVATE)

    @Before
    fun start() = AppHost.start()

    @Test
    fun splashReadsTheDatabaseAndOpensHome() {
        val main = AppHost.launchMain()
        // Launching stores the catalogue under "radio_data" and fills AppUtils with the custom
        // category name and two redeem items.
        assertTrue(prefs.getString("radio_data", "")!!.contains("Puzzle Games"))
        assertEquals("Recommended", AppUtils.customCategoryName())
        assertEquals(2, AppUtils.getRedeemItems().length())
        assertTrue(AppHost.visibleText(main.window.decorView).containsAll(listOf("Puzzle Games", "Space Runner")))
    }

    @Test
    fun cancelledReadUsesTheCachedCatalogueOrStays() {
        // Restarting the host with a missing file makes the database read fail.
        AppHost.start(File("no-such-database.json"))
        val stays = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        AppHost.settle(200)
        // With nothing cached, the splash stays put even after settle(200).
        assertNull(shadowOf(stays).nextStartedActivity)

        // With a catalogue cached under "radio_data", the same failure leads to MainActivity, and
        // the categories come from that cache.
        prefs.edit().putString("radio_data", """[{"cat_id":9,"cat_name":"Cached","cat_list":[]}]""").apply()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        AppHost.settle(200)
        AppHost.follow(splash, MainActivity::class.java)
        assertEquals("Cached", AppUtils.categories().getJSONObject(0).getString("cat_name"))
    }

    @Test
    fun notificationUrlOpensThePageOrTheStore() {
        val web = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java).putExtra("url", "https://example.com/news")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, web).setup().get()
        AppHost.settle(300)
        // The "url" extra is carried from the splash to MainActivity, which opens it in
        // WebviewActivity.
        val main = AppHost.follow(splash, MainActivity::class.java)
        val page = shadowOf(main).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, page.component!!.className)
        assertEquals("https://example.com/news", page.getStringExtra("url"))

        // A Play Store link is opened with ACTION_VIEW instead of the in-app page.
        val store = Intent(main, MainActivity::class.java).putExtra("url", "https://play.google.com/store/apps/details?id=x")
        val viewed = shadowOf(Robolectric.buildActivity(MainActivity::class.java, store).setup().get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewed.action)
    }

    @Test
    fun newerVersionShowsTheUpdateDialog() {
        AppHost.launchMain()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The first launch showed no dialog. After setVersionCode(2), a new MainActivity shows the
        // update message.
        AppUtils.setVersionCode(2)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("A new version of Daily Game is ready.", shadowOf(dialog).message)
    }

    @Test
    fun foreignSignatureSendsTheUserToTheStore() {
        val info: PackageInfo = RuntimeEnvironment.getApplication().packageManager.getPackageInfo("coders.hub.daily.game", 0)
        @Suppress("DEPRECATION")
        info.signatures = arrayOf(Signature(byteArrayOf(1, 2, 3)))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
        val main = AppHost.launchMain()
        // A signature that does not match finishes MainActivity and opens the store page of this
        // package.
        assertTrue(main.isFinishing)
        assertEquals("market://details?id=coders.hub.daily.game", shadowOf(main).nextStartedActivity.dataString)
    }
}
