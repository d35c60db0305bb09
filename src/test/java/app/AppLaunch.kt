package app

import com.jalretor.india.MainActivity
import com.jalretor.india.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's launch in its host (not a test: surefire's default includes skip it). Run as the
 * README says: it opens SplashActivity with the stub backend and database, then prints each screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppLaunch {
    @Test
    fun launch() {
        AppHost.start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println(AppHost.screen(splash))
        // Settling first lets the splash screen's queued work run, so it has started MainActivity
        // before follow looks for it.
        AppHost.settle()
        val main = AppHost.follow(splash, MainActivity::class.java)
        AppHost.settle()
        println(AppHost.screen(main))
    }
}
