/*
 * Checks the two mail screens and the information page. EmailActivity is reached from the drawer
 * and ReportErrorActivity from a product's toolbar on PagerActivity. Both are driven through
 * send(), where the toolbar's send item must start a chooser wrapping a message/rfc822 ACTION_SEND
 * mail to one fixed recipient. Each mail body must include the device details. The information
 * test checks colour spans over listed words in day and night mode.
 */
package deen.app.mrschak.myhalalscanner.contact

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import deen.app.mrschak.myhalalscanner.AppHost
import deen.app.mrschak.myhalalscanner.BaseActivityWithAds
import deen.app.mrschak.myhalalscanner.MainActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler
import deen.app.mrschak.myhalalscanner.information.HaramFoodActivity
import deen.app.mrschak.myhalalscanner.scan.PagerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Picks the drawer item of a fresh MainActivity and launches the screen it starts. */
    private fun fromDrawer(item: Int): Activity {
        val main = AppHost.launch(Intent(context, MainActivity::class.java))
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        // AppHost.next launches the intent the drawer item recorded; !! fails the test if the item
        // started nothing.
        return AppHost.next(main)!!
    }

    private fun title(a: Activity) = a.findViewById<TextView>(R.id.text_titre_toolbar).text.toString()

    /** Taps the toolbar's menu item [id] once the toolbar has filled its menu. */
    private fun tap(a: Activity, id: Int) {
        // The toolbar menu is filled on the looper, so the test idles first and asserts the item
        // exists before performing it.
        AppHost.idleFor(100)
        val menu = a.findViewById<Toolbar>(R.id.toolbar).menu
        assertNotNull(menu.findItem(id))
        menu.performIdentifierAction(id, 0) // send answers false (super's result) after starting the chooser
    }

    /** Taps send and returns the mail inside the chooser it starts. */
    private fun send(a: Activity): Intent {
        tap(a, R.id.send)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(context.getString(R.string.choose_email_app), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The class-less getParcelableExtra is deprecated on newer API levels, hence the
        // suppression.
        @Suppress("DEPRECATION") val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("message/rfc822", mail.type)
        assertArrayEquals(arrayOf("contact@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        return mail
    }

    private fun assertDeviceDetails(body: String) {
        // The body is passed as the assertion message, so a failure shows the whole text.
        assertTrue(body, body.contains("Manufacturer : " + Build.MANUFACTURER) && body.contains("Api : " + Build.VERSION.SDK_INT))
    }

    @Test
    fun contactFromDrawerMailsSubjectMessageAndDeviceDetails_backArrowGoesBack() {
        val email = fromDrawer(R.id.nav_send) as EmailActivity
        assertEquals(context.getString(R.string.contact_us), title(email))
        // The banner must be the first child of the ad container.
        assertEquals(email.adView, email.adViewContainer.getChildAt(0)) // banner placed by initAdMob
        email.findViewById<EditText>(R.id.editTextEmailSubject).setText("Question")
        email.findViewById<EditText>(R.id.editTextEmailContent).setText("Hello")

        val mail = send(email)
        assertEquals("Question", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The typed message comes first and is followed by a blank line before the rest.
        assertTrue(body, body.startsWith("Hello\n\n"))
        assertDeviceDetails(body)

        val toolbar = email.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(email.isFinishing)
    }

    @Test
    fun reportFromProductScreenMailsCodeNoteAndDeviceDetails() {
        val code = "3000000000017"
        // The history row is written directly, so no analysis or network runs before the product
        // screen opens.
        val noImage = "R.drawable.image_non_disponible" // what TransitionClass stores for a product without photo
        MyHistoricDatabaseHandler(context).addToHistorique(HistoriqueObj(code, "2024-01-01", "Biscuits", "", "", "",
            noImage, noImage, "", "", noImage, "", "", "", "", 1, "", "", "", "", 0, "", ""))
        val pager = AppHost.launch(Intent(context, PagerActivity::class.java).putExtra("produit_code", code))
        tap(pager, R.id.report_error)
        val report = AppHost.next(pager) as ReportErrorActivity

        assertEquals(context.getString(R.string.report_error), title(report))
        val red = ContextCompat.getColor(context, R.color.red_800)
        // The report screen's toolbar background is a ColorDrawable of red_800.
        assertEquals(red, (report.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color)
        // The header line is the report text, a space, then the code, and the mail body must start
        // with it.
        val line = context.getString(R.string.text_report_error) + " " + code
        assertEquals(line, report.findViewById<TextView>(R.id.text_report_error).text.toString())
        report.findViewById<EditText>(R.id.editTextEmailContent).setText("Wrong name")

        val mail = send(report)
        // The subject is the report_error string, not anything the user typed.
        assertEquals(context.getString(R.string.report_error), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body, body.startsWith("$line\n\nWrong name\n"))
        assertDeviceDetails(body)
    }

    @Test
    fun informationPageColoursTheListedWords_lighterInNightMode() {
        // Each word must lie inside a ForegroundColorSpan of the expected colour, in whichever of
        // the six text views first contains it.
        val words = listOf("الله", "لله", "Allah", "✦")
        fun check(page: BaseActivityWithAds, colour: Int) {
            val ids = listOf(R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv1ar, R.id.tv2ar, R.id.tv3ar)
            val texts = ids.map { page.findViewById<TextView>(it).text }
            for (word in words) {
                // The cast fails when the view holds plain text, that is, when no span was set at
                // all.
                val text = texts.first { it.contains(word) } as Spanned
                val at = text.indexOf(word)
                val spans = text.getSpans(at, at + word.length, ForegroundColorSpan::class.java)
                // A span counts only if it covers the whole word and has exactly the expected
                // colour.
                assertTrue(word, spans.any { text.getSpanStart(it) <= at && text.getSpanEnd(it) >= at + word.length &&
                        it.foregroundColor == ContextCompat.getColor(context, colour) })
            }
        }
        val page = fromDrawer(R.id.nav_informations) as HaramFoodActivity
        check(page, R.color.red_600)

        // commit() writes synchronously, so the activity launched next reads mode_night as true.
        context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putBoolean("mode_night", true).commit()
        // In night mode the same words must carry the lighter red_300 instead of red_600.
        check(AppHost.launch(Intent(context, HaramFoodActivity::class.java)) as HaramFoodActivity, R.color.red_300)
    }
}
