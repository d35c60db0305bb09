/*
 * Robolectric tests of the home screen in MainActivity and the pages it opens: category rows and
 * the slider, the channel page in WebviewActivity with its recently played and favourites lists,
 * the show-all and search lists, drawer links, back handling, the rating and feedback dialogs, and
 * the remove-ads purchase. Before each test, AppHost.start() runs and AppHost.launchMain()
 * supplies the MainActivity. Activities started from a click are then taken over with
 * AppHost.follow, and stored lists are read back from the preferences file as JSON arrays.
 */
package app

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ChannelAdapter
import app.adapters.SearchAdapter
import billing.BillingManager
import coders.hub.daily.game.R
import com.jalretor.india.MainActivity
import com.jalretor.india.SearchActivity
import com.jalretor.india.ShowAllActivity
import com.jalretor.india.WebviewActivity
import com.jalretor.india.pager.AutoScrollViewPager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import utils.AppUtils

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        AppHost.start()
        main = AppHost.launchMain()
    }

    /**
     * Rows of radio_list as this catalogue fills them: 0 is the slider, 1 is the recommended row
     * without "More", and 2 onward are categories, starting with "Puzzle Games".
     */
    private fun homeRow(position: Int) = AppHost.row(main.findViewById(R.id.radio_list), position)

    private fun card(row: View, position: Int) = AppHost.row(row.findViewById(R.id.recycler_view_list), position)

    private fun list(activity: android.app.Activity, key: String) =
        JSONArray(activity.getSharedPreferences(AppUtils.prefsName(), Context.MODE_PRIVATE).getString(key, "[]"))

    private fun openPage(): WebviewActivity {
        // The first card of row 3 is the "Space Runner" channel that several tests open.
        card(homeRow(3), 0).performClick()
        return AppHost.follow(main, WebviewActivity::class.java)
    }

    @Test
    fun homeShowsSliderRecommendedAndCategoryRows() {
        // One slide is in the slider, and the recommended row hides "More" while category rows
        // show it.
        assertEquals(1, homeRow(0).findViewById<AutoScrollViewPager>(R.id.view_pager_slide).adapter!!.count)
        assertEquals(View.GONE, homeRow(1).findViewById<View>(R.id.btnMore).visibility)
        assertEquals("Puzzle Games", homeRow(2).findViewById<TextView>(R.id.itemTitle).text)
        assertEquals(View.VISIBLE, homeRow(2).findViewById<View>(R.id.btnMore).visibility)

        homeRow(2).findViewById<View>(R.id.btnMore).performClick()
        val all = AppHost.follow(main, ShowAllActivity::class.java)
        assertEquals("Puzzle Games", all.findViewById<TextView>(R.id.title).text)
        // "More" opens ShowAllActivity with that category's title and its two channels.
        assertEquals(2, all.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
    }

    @Test
    fun channelPageLoadsAndKeepsRecentAndFavourites() {
        val page = openPage()
        assertEquals("Space Runner", page.findViewById<TextView>(R.id.title_text).text)
        assertEquals("https://example.com/games/space-runner", shadowOf(page.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl)
        // Opening a page records the channel in the recently played list.
        assertEquals("Space Runner", list(page, AppUtils.recentlyPlayedKey()).getJSONObject(0).getString("ch_name"))

        page.findViewById<CheckBox>(R.id.favourite).performClick()
        assertEquals(1, list(page, AppUtils.favouritesKey()).length())
        // Card 1 of the puzzle row is the second page opened ("Word Search"), between two visits
        // to Space Runner.
        card(homeRow(2), 1).performClick()
        AppHost.follow(main, WebviewActivity::class.java)
        // Reopened after being favourited, the checkbox starts checked. Clicking it removes the
        // entry, leaving 0 favourites.
        openPage().findViewById<CheckBox>(R.id.favourite).apply { assertTrue(isChecked) }.performClick()
        assertEquals(0, list(page, AppUtils.favouritesKey()).length())
        val recent = list(page, AppUtils.recentlyPlayedKey())
        // Space Runner was opened, then Word Search, then Space Runner again, yet the list holds
        // each once with Space Runner first. A reopened channel moves to the front instead of
        // being added twice.
        assertEquals(listOf("Space Runner", "Word Search"), (0 until recent.length()).map { recent.getJSONObject(it).getString("ch_name") })
    }

    @Test
    fun cardsOfEntriesThatDoNotParseOpenNothingAndRecycledCardsGetTheirSizeBack() {
        // Entry 1 has no link and entry 2 is a plain string rather than an object, so neither
        // parses as a full channel.
        val entries = JSONArray().put(JSONObject().put("ch_id", 4356).put("ch_name", "Daily Quiz").put("ch_image", "q"))
            .put(JSONObject().put("ch_id", 7).put("ch_name", "No link").put("ch_image", "n")).put("not a channel")
        val cards = ChannelAdapter(main, entries)
        val card = cards.onCreateViewHolder(FrameLayout(main), 0)
        cards.onBindViewHolder(card, 0)
        // Rebinding position 1 into the holder used for position 0 must leave the title visible
        // and the image at channel_image_size wide. Whatever binding position 0 changed is
        // therefore reset on the next bind.
        cards.onBindViewHolder(card, 1)
        assertEquals(View.VISIBLE, card.title.visibility)
        assertEquals(main.resources.getDimensionPixelSize(R.dimen.channel_image_size), card.itemImage.layoutParams.width)

        val results = SearchAdapter(main, entries, "Puzzle Games")
        val result = results.onCreateViewHolder(FrameLayout(main), 0)
        // Both adapters are clicked for the two unusable entries. No activity may start, rather
        // than a page opening without a link or the click failing.
        for (position in 1..2) {
            cards.onBindViewHolder(card, position)
            card.itemView.performClick()
            results.onBindViewHolder(result, position)
            result.itemView.performClick()
        }
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun showAllOpensPagesAndSearchesItsOwnList() {
        // Favouriting Space Runner first gives the favourites page one row to open and search.
        openPage().findViewById<CheckBox>(R.id.favourite).performClick()
        main.findViewById<View>(R.id.nav_favourites).performClick()
        val all = AppHost.follow(main, ShowAllActivity::class.java)
        assertEquals("Favourites", all.findViewById<TextView>(R.id.title).text)
        AppHost.row(all.findViewById(R.id.recycler), 0).performClick()
        assertEquals("Space Runner", AppHost.follow(all, WebviewActivity::class.java).findViewById<TextView>(R.id.title_text).text)

        all.findViewById<View>(R.id.search).performClick()
        val search = AppHost.follow(all, SearchActivity::class.java)
        // Search opened from a show-all page covers only that page's single item, not the four the
        // main search lists.
        assertEquals(1, search.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)

        main.findViewById<View>(R.id.nav_recently_played).performClick()
        val recent = AppHost.follow(main, ShowAllActivity::class.java)
        // The page opened above left a recently played entry, so that list does not show its empty
        // text.
        assertEquals(View.GONE, recent.findViewById<View>(R.id.empty).visibility)
    }

    @Test
    fun emptyListShowsTheEmptyText() {
        main.findViewById<View>(R.id.nav_favourites).performClick()
        val all = AppHost.follow(main, ShowAllActivity::class.java)
        assertEquals(View.VISIBLE, all.findViewById<View>(R.id.empty).visibility)
        // With no favourites, only the empty text is shown and the list is hidden.
        assertEquals(View.GONE, all.findViewById<View>(R.id.recycler).visibility)
    }

    @Test
    fun searchFiltersAllCategoriesClearsAndOpens() {
        main.findViewById<View>(R.id.search).performClick()
        val search = AppHost.follow(main, SearchActivity::class.java)
        val results = search.findViewById<RecyclerView>(R.id.recycler)
        // The main search starts with every channel from all categories, four here.
        assertEquals(4, results.adapter!!.itemCount)
        search.findViewById<EditText>(R.id.search).setText("RUN")
        // The upper-case "RUN" still matches "Space Runner", so matching ignores case.
        assertEquals(1, results.adapter!!.itemCount)
        // settle(50) lets the filtered list lay out before its row is read.
        AppHost.settle(50)
        assertEquals("Space Runner", AppHost.row(results, 0).findViewById<TextView>(R.id.tv_song_name).text)
        AppHost.row(results, 0).performClick()
        assertEquals("Space Runner", AppHost.follow(search, WebviewActivity::class.java).findViewById<TextView>(R.id.title_text).text)

        search.findViewById<View>(R.id.clear).performClick()
        // Clear restores the full list of four and hides its own button.
        assertEquals(4, results.adapter!!.itemCount)
        assertEquals(View.GONE, search.findViewById<View>(R.id.clear).visibility)
    }

    @Test
    fun drawerLinksOpenTheirPages() {
        main.findViewById<View>(R.id.nav_share).performClick()
        // Share uses a chooser, so the text is read from the wrapped EXTRA_INTENT.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(AppUtils.appLink()))
        main.findViewById<View>(R.id.nav_faq).performClick()
        // FAQ and disclaimer open an in-app page, passing "url" or "name" extras. More apps opens
        // the developer link as data.
        assertEquals(main.getString(R.string.faq_url), shadowOf(main).nextStartedActivity.getStringExtra("url"))
        main.findViewById<View>(R.id.nav_disclaimer).performClick()
        assertEquals(main.getString(R.string.disclaimer), shadowOf(main).nextStartedActivity.getStringExtra("name"))
        main.findViewById<View>(R.id.nav_more_apps).performClick()
        assertEquals(main.getString(R.string.developer_link), shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun backClosesAnOpenDrawerFirst() {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opening and closing without animation makes the drawer state immediate, so the back
        // press sees it at once.
        drawer.openDrawer(GravityCompat.START, false)
        // The first back press only closes the drawer. With the drawer shut, back finishes the
        // activity.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        drawer.closeDrawer(GravityCompat.START, false)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun ratingAboveThreeOpensTheStoreElseFeedback() {
        fun rate(stars: Float) {
            main.findViewById<View>(R.id.nav_rate_app).performClick()
            val bar = ShadowDialog.getLatestDialog().findViewById<RatingBar>(R.id.AppCompatRatingBar_dialog_rating_app)
            // The listener is called directly with fromUser true, as if the user had chosen the
            // stars.
            bar.onRatingBarChangeListener.onRatingChanged(bar, stars, true)
        }
        rate(4f)
        assertEquals(main.getString(R.string.market_app_link), shadowOf(main).nextStartedActivity.dataString)
        // Two stars opens the feedback dialog in place of the store, and the message sent carries
        // "Rating 2.0".
        rate(2f)
        sendFeedback("me@example.com", "The games load slowly.")
        assertTrue(AppHost.backend.received.last().second["message"]!!.contains("Rating 2.0"))
    }

    private fun sendFeedback(email: String, text: String) {
        // Works on whichever dialog is latest, the feedback dialog in both callers. The feedback
        // text goes into the field whose id is payment_info.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.email_id).setText(email)
        dialog.findViewById<EditText>(R.id.payment_info).setText(text)
        dialog.findViewById<View>(R.id.submit).performClick()
        AppHost.settle()
    }

    @Test
    fun feedbackIsCheckedThenSent() {
        main.findViewById<View>(R.id.nav_feedback).performClick()
        // The email is checked first, then the length of the text. Only a message passing both is
        // sent as a "feedback" request.
        sendFeedback("not-an-email", "The games load slowly.")
        assertEquals("Please enter correct email id.", ShadowToast.getTextOfLatestToast())
        sendFeedback("me@example.com", "short")
        assertEquals("Please enter correct feedback.", ShadowToast.getTextOfLatestToast())
        sendFeedback("me@example.com", "The games load slowly.")
        assertEquals("feedback" to "me@example.com", AppHost.backend.received.last().let { it.first to it.second["email"] })
        assertEquals("Thanks for your feedback.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removeAdsAsksToBuyAndOnlyAPurchaseRemovesThem() {
        main.findViewById<View>(R.id.nav_remove_ads).performClick()
        // Pressing add in the dialog alone does not disable ads. Only a completed purchase does.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.add).performClick()
        assertFalse(AppUtils.isAdsDisabled())

        // billingManager is private, so reflection is used to report a purchase straight to it.
        val field = MainActivity::class.java.getDeclaredField("billingManager").apply { isAccessible = true }
        (field.get(main) as BillingManager).notifyPurchased("1")
        assertTrue(AppUtils.isAdsDisabled())
        main.findViewById<View>(R.id.nav_remove_ads).performClick()
        assertEquals(main.getString(R.string.purchased_success), ShadowToast.getTextOfLatestToast())
        // Clears the flag that the purchase set.
        AppUtils.setAdsRemoved(false)
    }
}
