/*
 * Drives SettingsActivity as the drawer opens it and checks each control through its effect. The
 * pork switch is checked through the verdict TransitionClass stores in the history. Night mode is
 * checked through MainActivity's theme colour. The language choice is checked through the default
 * locale and the prefs written on the next launch. setUp resets OffStandIn before each test so
 * analyses see the fixture products, and preferences are read straight from the "PREFS" file.
 */
package deen.app.mrschak.myhalalscanner

import android.content.Context
import android.content.Intent
import android.widget.RadioButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler
import deen.app.mrschak.myhalalscanner.scan.TransitionClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)

    @Before
    fun setUp() = OffStandIn.reset()

    /** The settings screen as the drawer opens it. */
    private fun settings(): SettingsActivity {
        val main = AppHost.launch(Intent(context, MainActivity::class.java))
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        // AppHost.next launches the intent MainActivity recorded, so each call to settings() gives
        // a fresh SettingsActivity.
        return AppHost.next(main) as SettingsActivity
    }

    /** The verdict TransitionClass stores in the history for [code]. */
    private fun explanation(code: String): String {
        val history = MyHistoricDatabaseHandler(context)
        AppHost.launch(Intent(context, TransitionClass::class.java).putExtra("produit_code", code))
        // The analysis runs in the background. Waiting on the history row, not on a started
        // screen, makes sure the stored verdict exists before it is read.
        AppHost.waitUntil { history.hasItem(code) }
        return history.getHistoricItemWithNumber(code).explicationNotHalal
    }

    @Test
    fun porkSwitchDecidesWhetherTheAnalysisLooksForPork() {
        val pork = settings().findViewById<SwitchCompat>(R.id.switch_pork)
        assertTrue(pork.isChecked)
        pork.performClick()
        // The default true matches the switch starting checked, so false here proves the click
        // wrote the pref.
        assertFalse(prefs.getBoolean("Settings Pork", true))
        val porkVerdict = context.getString(R.string.contains_pork)
        assertFalse(explanation(OffStandIn.PORK).contains(porkVerdict))

        settings().findViewById<SwitchCompat>(R.id.switch_pork).performClick()
        // The first analysis left PORK in the history, and a product already there opens without a
        // new analysis. The row is deleted so the verdict is computed again with pork checking
        // back on.
        MyHistoricDatabaseHandler(context).deleteProduct(OffStandIn.PORK)
        assertTrue(explanation(OffStandIn.PORK).contains(porkVerdict))
    }

    @Test
    fun nightModeGivesTheMainScreenTheDarkTheme() {
        settings().findViewById<SwitchCompat>(R.id.switch_mode_night).performClick()
        assertTrue(prefs.getBoolean("mode_night", false))
        val main = AppHost.launch(Intent(context, MainActivity::class.java))
        // Resolves colorPrimaryDark from the new activity's theme; with night mode on it must
        // equal R.color.black.
        val colorPrimaryDark = main.theme.obtainStyledAttributes(intArrayOf(R.attr.colorPrimaryDark)).getColor(0, 0)
        assertEquals(ContextCompat.getColor(context, R.color.black), colorPrimaryDark)
    }

    @Test
    fun chosenLanguageIsAppliedAndTheNextLaunchMakesItTheDefault() {
        settings().findViewById<RadioButton>(R.id.language_fr).performClick()
        assertEquals("fr", prefs.getString("langue_actuelle", null))
        assertTrue(prefs.getBoolean("language_has_changed", false))
        // The choice is applied to the JVM default locale at once, not only stored.
        assertEquals("fr", Locale.getDefault().language)

        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Starting the launcher intent and then the screen it starts is what turns langue_actuelle
        // into langue_par_default.
        AppHost.next(AppHost.launch(launcher))
        assertEquals("fr", prefs.getString("langue_par_default", null))
    }
}
