/*
 * Robolectric tests of redeeming coins. setUp opens RedeemActivity from the redeem button on the
 * home screen. From there, the tests open option details as a page or dialog, reach PaymentMethod
 * through a confirm dialog, and check a withdrawal: its validation order, the two requests it
 * sends, the coins reset to zero and the pending row in History. A last test checks the error
 * dialog when the withdraw request fails.
 */
package app

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import coders.hub.daily.game.R
import com.jalretor.india.History
import com.jalretor.india.PaymentMethod
import com.jalretor.india.RedeemActivity
import com.jalretor.india.WebviewActivity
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

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppUtils.prefsName(), Context.MODE_PRIVATE)
    private lateinit var redeem: RedeemActivity

    @Before
    fun start() {
        AppHost.start()
        val main = AppHost.launchMain()
        main.findViewById<View>(R.id.redeem).performClick()
        redeem = AppHost.follow(main, RedeemActivity::class.java)
    }

    private fun option(position: Int) = AppHost.row(redeem.findViewById<RecyclerView>(R.id.recycler_view), position)

    private fun openPayment(position: Int): PaymentMethod {
        // Tapping the points asks for confirmation. PaymentMethod opens only after the positive
        // button, and settle(50) lets it start before follow.
        option(position).findViewById<View>(R.id.text_view_item_payout_points).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.settle(50)
        return AppHost.follow(redeem, PaymentMethod::class.java)
    }

    /**
     * Returns the latest toast of the test. If this call showed none, that is an older toast, so
     * callers check the result only where a toast is expected.
     */
    private fun withdraw(payment: PaymentMethod, email: String, info: String): CharSequence? {
        payment.findViewById<EditText>(R.id.email_input).setText(email)
        payment.findViewById<EditText>(R.id.payment_input).setText(info)
        payment.findViewById<View>(R.id.withdraw_button).performClick()
        AppHost.settle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun redeemListsOptionsWithInfoAsPageOrDialog() {
        assertEquals("Gift Card", option(0).findViewById<TextView>(R.id.text_view_item_payout_name).text)
        option(0).findViewById<View>(R.id.info).performClick()
        val page = shadowOf(redeem).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, page.component!!.className)
        // Option 0's info is a URL and opens a page. Option 1's is plain text and shows in a
        // dialog.
        assertEquals("https://example.com/redeem/gift-card?id=nocheckatall", page.getStringExtra("url"))
        option(1).findViewById<View>(R.id.info).performClick()
        val info = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        assertEquals("Top-ups reach your number within a day.", info)
    }

    @Test
    fun withdrawIsCheckedThenRequestedAndCoinsReset() {
        // Text-only info is put before the standard instruction with a blank line between. Option
        // 0, whose info is a page, shows the instruction alone.
        assertEquals("Top-ups reach your number within a day.\n\n" + redeem.getString(R.string.payment_instruction),
            openPayment(1).findViewById<TextView>(R.id.instruction_text).text.toString())
        val payment = openPayment(0)
        assertEquals("$1 = 1000 Coins", payment.findViewById<TextView>(R.id.price_text).text)
        assertEquals(redeem.getString(R.string.payment_instruction), payment.findViewById<TextView>(R.id.instruction_text).text)
        // The checks run in this order: login ("main_id"), then at least 1000 coins, then the
        // email, then the payment details. 999 coins fails by one.
        assertEquals("Login via Google/Facebook to withdraw payment.", withdraw(payment, "me@example.com", "PayPal me@example.com"))
        prefs.edit().putString("main_id", "42").putLong("user_id", 7).putInt("coins", 999).apply()
        assertEquals("You need minimum 1000 coins!", withdraw(payment, "me@example.com", "PayPal me@example.com"))
        prefs.edit().putInt("coins", 1500).apply()
        assertEquals("Please enter email id", withdraw(payment, "me@", "PayPal me@example.com"))
        assertEquals("Please enter payment/address information", withdraw(payment, "me@example.com", "Pay"))
        withdraw(payment, "me@example.com", "PayPal me@example.com")
        AppHost.settle()

        val sent = AppHost.backend.received.takeLast(2)
        assertEquals(listOf("feedback", "withdraw"), sent.map { it.first })
        // 1500 coins at 1000 per dollar gives "$1.5". A feedback message goes out first, then the
        // withdraw request with the coin count.
        assertTrue(sent[0].second["message"]!!.contains("Main Id:42, Coins: 1500 = $1.5, PayPal me@example.com"))
        assertEquals("1500", sent[1].second["ch_coins"])
        // A successful request leaves the balance at 0.
        assertEquals(0, prefs.getInt("coins", -1))
        assertEquals("You will get your payment/product shortly after verification.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)

        payment.findViewById<View>(R.id.history_button).performClick()
        val history = AppHost.follow(payment, History::class.java)
        AppHost.settle()
        val row = AppHost.row(history.findViewById(R.id.history_list), 0)
        // The withdrawal just sent appears in the server history as pending.
        assertEquals("Status: Pending", row.findViewById<TextView>(R.id.text_view_item_payout_points).text)
    }

    @Test
    fun withdrawRecordThatFailsIsShown() {
        val payment = openPayment(0)
        // The withdraw request gets no answer in the first pass and an empty object in the second.
        // Both must end in the error dialog.
        for (withdrawReply in listOf(null, "{}")) {
            // Ids and coins are set again on each pass, since a withdrawal resets the balance.
            prefs.edit().putString("main_id", "42").putLong("user_id", 7).putInt("coins", 1500).apply()
            AppHost.answer(listOfNotNull("feedback" to """{"success":1}""", withdrawReply?.let { "withdraw" to it }).toMap())
            withdraw(payment, "me@example.com", "PayPal me@example.com")
            AppHost.settle()
            assertEquals("Please try again or contact us now!", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
            // Dismissing the dialog keeps it from standing in for the next pass's dialog.
            ShadowDialog.getLatestDialog().dismiss()
        }
    }
}
