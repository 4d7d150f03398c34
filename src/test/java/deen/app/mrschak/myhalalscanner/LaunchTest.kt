/*
 * Checks the start-up chain under Robolectric. The launcher intent opens BeforeSplash, which
 * starts SplashScreen, which stores the language and starts MainActivity once four seconds have
 * run on the main looper. It also checks that a splash left during that wait starts MainActivity
 * only when the user comes back.
 */
package deen.app.mrschak.myhalalscanner

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherReachesMainActivityThroughTheSplash() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

        val before = AppHost.launch(launcher)
        assertTrue(before is BeforeSplash)
        val splash = AppHost.next(before)!!
        assertTrue(splash is SplashScreen)
        // First run: the device language is stored as both the default and the current one.
        val prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        // Robolectric's default locale gives "en" as the device language.
        assertEquals("en", prefs.getString("langue_par_default", null))
        assertEquals("en", prefs.getString("langue_actuelle", null))

        // Running the clock four seconds lets the splash's delayed start fire.
        AppHost.idleFor(4_000)
        assertTrue(AppHost.next(splash) is MainActivity)
    }

    @Test
    fun splashLeftDuringItsFourSecondsOpensMainActivityOnReturn() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup()
        splash.pause().stop()
        AppHost.idleFor(4_000)
        // While the splash is stopped, the elapsed delay starts nothing.
        assertNull(shadowOf(splash.get()).nextStartedActivity)
        // Returning to the splash is what starts MainActivity.
        splash.restart().start().resume()
        assertTrue(AppHost.next(splash.get()) is MainActivity)
    }
}
