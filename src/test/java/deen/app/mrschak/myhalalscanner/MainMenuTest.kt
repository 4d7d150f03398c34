/*
 * Opens the navigation drawer of MainActivity while the interstitial ad fails to load and checks
 * each item by the intent it starts. Screen items must launch their activity, store items must
 * send a market link, and share must send a chooser. When no activity can handle a store link,
 * that item must start nothing. Each call to select fires one drawer item and takes the one intent
 * Robolectric recorded, so each call uses up one started activity.
 */
package deen.app.mrschak.myhalalscanner

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import deen.app.mrschak.myhalalscanner.contact.EmailActivity
import deen.app.mrschak.myhalalscanner.information.HaramFoodActivity
import deen.app.mrschak.myhalalscanner.scan.historic.HistoricScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {

    /**
     * Performs the item through the NavigationView's menu, as a tap would. The declared return
     * type is non-null Intent, so Kotlin throws if nothing was started.
     */
    private fun select(main: MainActivity, item: Int): Intent {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun drawerItemsOpenTheirScreensEvenThoughNoAdLoads() {
        val main = AppHost.launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)) as MainActivity
        // Idles first so the ad requests have answered and logged before the asserts read the log.
        AppHost.idleFor(1_000)
        // The interstitial request was answered with a failure and the banner was requested...
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").any { it.msg.startsWith("onAdFailedToLoad()") })
        // The banner view carries the banner unit id even though no ad is served.
        assertEquals(MainActivity.AD_UNIT_ID_BANNER, main.adView.adUnitId)
        // ...and every screen of the drawer opens straight away, as the user sees it.
        for ((item, screen) in mapOf(R.id.nav_settings to SettingsActivity::class, R.id.nav_history to HistoricScanActivity::class,
                R.id.nav_informations to HaramFoodActivity::class, R.id.nav_send to EmailActivity::class)) {
            // Each recorded intent is launched and the result checked by class, so the screen must
            // really start, not only be named in the intent.
            assertTrue(screen.isInstance(AppHost.launch(select(main, item))))
        }
        // Every store item must send ACTION_VIEW with a market details URI for its package. Rate
        // uses the app's own package name.
        for ((item, app) in mapOf(R.id.nav_rate to main.packageName, R.id.nav_stop_ads to "deen.app.mrschak.myhalalscanner.pro",
                R.id.nav_vegetarian to "health.app.mrschak.vegetarianscanner", R.id.nav_vegan to "health.app.mrschak.veganscanner.free",
                R.id.nav_allergies to "health.app.mrschak.myallergiesscanner", R.id.nav_additif to "com.app.mrschak.tab")) {
            val store = select(main, item)
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("market://details?id=$app", store.dataString)
        }
        val chooser = select(main, R.id.nav_share)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share text must lead the sent text; startsWith allows more after it.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(main.getString(R.string.share_text)))

        // Without a store app on the device a store link does nothing, and the app goes on.
        shadowOf(main.application).checkActivities(true)
        // Repeats select's body inline, because select's non-null return would throw on the null
        // expected here.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_rate, 0)
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
