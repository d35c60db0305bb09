package app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.StubBackend
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.jalretor.india.MainActivity
import com.jalretor.india.SplashActivity
import com.sun.net.httpserver.HttpServer
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/**
 * Does the host's part for the launch and the tests: the stub backend on a free loopback port,
 * the stub database file, the manifest's providers that Robolectric does not create, and helpers
 * that follow the screens the way a user sees them.
 */
object AppHost {
    val backend = StubBackend()
    /**
     * The stub starts on the first start() only and is then shared by every test in the JVM.
     */
    private val baseUrl: String by lazy { backend.start() }
    private var replying: HttpServer? = null

    fun start(database: File = File("stubs/database.json")) {
        // AppUtils.baseUrl reads this on every call, so it must be set before any screen builds a
        // URL.
        System.setProperty("backend.url", baseUrl)
        System.setProperty("database.file", database.absolutePath)
        // The user allows notifications, so MainActivity asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The Firebase provider initialises the default app, which is done only when no app exists
        // yet.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "coders.hub.daily.game.firebaseinitprovider")
        }
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "coders.hub.daily.game.FacebookInitProvider")
    }

    /** Points the app at a server that gives each path its entry of [replies], any other an HTTP 500. */
    fun answer(replies: Map<String, String>) {
        // Any earlier answering server is stopped at once, so one server answers at a time.
        replying?.stop(0)
        // Port 0 lets the system pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val bytes = replies[exchange.requestURI.path.trim('/')]?.toByteArray()
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(if (bytes == null) 500 else 200, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (bytes != null) it.write(bytes) }
        }
        server.start()
        replying = server
        // The trailing slash is needed because AppUtils appends each path directly.
        System.setProperty("backend.url", "http://localhost:${server.address.port}/")
    }

    /** The launch as a user sees it: SplashActivity reads the database and opens MainActivity. */
    fun launchMain(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash is given time to read the database before the screen it started is followed.
        settle(300)
        return follow(splash, MainActivity::class.java).also { settle(300) }
    }

    /** The row at [position] of a list on screen. */
    fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /** Runs the main looper until the backend has answered (its replies come back on it). */
    fun settle(millis: Long = 600) {
        // The wait is in real time because the backend answers on its own thread; the looper is
        // idled repeatedly so replies posted back get run.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // Advancing the clock 10 ms runs delayed posts that have just come due.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
    }

    /** Starts the activity that [from] started last, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        // Fails naming the intent that was actually started, not just the expected type.
        check(intent.component?.className == type.name) { "expected ${type.simpleName}, got $intent" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun visibleText(view: View): List<String> = when {
        // isShown also checks the ancestors, so text under hidden parents is left out.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        // Blank texts are skipped, so empty labels add no entries.
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * One line per visible text, under the activity's class name.
     */
    fun screen(activity: Activity): String =
        "Screen: ${activity.javaClass.simpleName}\n  " + visibleText(activity.window.decorView).joinToString("\n  ")
}
