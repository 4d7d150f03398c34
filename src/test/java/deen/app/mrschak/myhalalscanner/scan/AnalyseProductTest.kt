/*
 * Drives barcode analysis from entry to display against OffStandIn. ScanActivity takes a typed
 * code, and TransitionClass fetches and judges the product. It then writes a row through
 * MyHistoricDatabaseHandler and starts PagerActivity, or shows a dialog when the product is not
 * found or there is no connection. Tests check the stored statut (1, 0 or -1 in the cases here),
 * the words marked red, which cards show, and where each dialog button leads. setUp resets
 * OffStandIn, and preference toggles are written to PREFS directly.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import deen.app.mrschak.myhalalscanner.AppHost
import deen.app.mrschak.myhalalscanner.MainActivity
import deen.app.mrschak.myhalalscanner.OffStandIn
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.addEditProduct.AddProductActivity
import deen.app.mrschak.myhalalscanner.contact.ReportErrorActivity
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler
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

/** A typed barcode is analysed, stored and shown; the error dialogs; the report screen. */
@RunWith(RobolectricTestRunner::class)
class AnalyseProductTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so every use opens a new handler over the same database.
     */
    private val history get() = MyHistoricDatabaseHandler(context)

    @Before
    fun setUp() = OffStandIn.reset()

    private fun type(scan: Activity, code: String) {
        val field = scan.findViewById<EditText>(R.id.quickView_searchByBarcode)
        field.setText(code)
        // Only an Enter key-up is dispatched, and that submits the typed code.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /** Runs TransitionClass for [code] until it starts a screen or shows a dialog. */
    private fun analyse(code: String): Activity {
        // Clears starts left by earlier analyses, since the shadows share the application's list,
        // so the wait below reacts only to this analysis.
        shadowOf(context as Application).clearNextStartedActivities()
        val transition = AppHost.launch(Intent(context, TransitionClass::class.java).putExtra("produit_code", code))
        AppHost.waitUntil {
            // Either outcome ends the wait: a started screen, or a dialog now showing, such as not
            // found or no connection.
            shadowOf(transition).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog()?.isShowing == true
        }
        return transition
    }

    /**
     * Launches the screen TransitionClass started and idles so its pages lay out.
     */
    private fun pages(transition: Activity) = AppHost.next(transition)!!.also { AppHost.idleFor(100) }

    private fun dialogTitle() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.titre_dialog).text.toString()

    private fun clickDialog(button: Int) = ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()

    private fun assertRed(view: TextView, word: String) {
        val text = view.text as Spanned
        // Only the first occurrence of the word is checked.
        val start = text.toString().indexOf(word)
        assertTrue("'$word' in '$text'", start >= 0)
        val spans = text.getSpans(start, start + word.length, ForegroundColorSpan::class.java)
        // Any overlapping span in exactly red_500 passes; it need not cover the whole word.
        assertTrue(spans.any { it.foregroundColor == ContextCompat.getColor(context, R.color.red_500) })
    }

    private fun redWords(code: String) =
        history.getHistoricItemWithNumber(code).wordListToColorRed.split(SEPARATOR).filter { it.isNotEmpty() }

    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun typedCodeIsAnalysedStoredAndShownThenReported() {
        val scan = AppHost.launch(Intent(context, ScanActivity::class.java))
        scan.findViewById<View>(R.id.write_barcodes).performClick()
        type(scan, OffStandIn.PORK)
        // Submitting a valid code finishes the scan screen after starting TransitionClass.
        assertTrue(scan.isFinishing)
        val transition = AppHost.next(scan)!!
        AppHost.waitUntil { shadowOf(transition).peekNextStartedActivity() != null }
        val pager = pages(transition)
        assertTrue(pager is PagerActivity)

        val item = history.getHistoricItemWithNumber(OffStandIn.PORK)
        // In these tests statut 1 goes with a not-halal verdict, 0 with halal, and -1 with a
        // product that could not be analysed.
        assertEquals(1, item.statut)
        assertEquals(listOf("gélatine de porc"), redWords(OffStandIn.PORK))
        val verdict = pager.findViewById<TextView>(R.id.not_halal_ingredients)
        assertEquals(item.explicationNotHalal, verdict.text.toString())
        assertTrue(verdict.text.startsWith(context.getString(R.string.contains_pork)))
        assertRed(verdict, "gélatine de porc")
        // The same word is also red in the full ingredients list.
        assertRed(pager.findViewById(R.id.liste_ingredients_scan), "gélatine de porc")
        assertFalse(shown(pager, R.id.card_unknown))

        // A product already in the history opens at once, without the network.
        OffStandIn.offline {
            val again = AppHost.launch(Intent(context, TransitionClass::class.java).putExtra("produit_code", OffStandIn.PORK))
            assertEquals(PagerActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        }

        // clickMenuItem runs the pager's option handler; the report intent must carry the product
        // code.
        shadowOf(pager).clickMenuItem(R.id.report_error)
        val report = shadowOf(pager).nextStartedActivity
        assertEquals(ReportErrorActivity::class.java.name, report.component!!.className)
        assertEquals(OffStandIn.PORK, report.getStringExtra("produit_code"))
    }

    @Test
    fun halalLabelIncompleteListAndRennetGiveTheirVerdicts() {
        var pager = pages(analyse(OffStandIn.HALAL))
        assertEquals(0, history.getHistoricItemWithNumber(OffStandIn.HALAL).statut)
        assertTrue(shown(pager, R.id.titre_halal))
        // A halal product shows none of the haram, doubtful or unknown cards.
        for (card in listOf(R.id.card_haram, R.id.card_doubtful, R.id.card_unknown)) assertFalse(shown(pager, card))

        pager = pages(analyse(OffStandIn.INCOMPLETE))
        val incomplete = history.getHistoricItemWithNumber(OffStandIn.INCOMPLETE)
        assertEquals(-1, incomplete.statut)
        assertEquals(context.getString(R.string.could_not_analyse_product), incomplete.explicationUnknown)
        assertTrue(shown(pager, R.id.card_unknown))
        assertEquals(context.getString(R.string.list_ingredients_is_missing),
            pager.findViewById<TextView>(R.id.liste_ingredients_scan).text.toString())
        // The incomplete product also raises a dialog on the pager, and its second button opens
        // AddProductActivity in edit mode.
        assertEquals(context.getString(R.string.ingredients_list_incomplete), dialogTitle())
        clickDialog(R.id.btn_dialog_2)
        val edit = shadowOf(pager).nextStartedActivity
        assertEquals(AddProductActivity::class.java.name, edit.component!!.className)
        assertEquals("edit_product", edit.getStringExtra("edit_or_new"))

        pager = pages(analyse(OffStandIn.CHEESE))
        val cheese = history.getHistoricItemWithNumber(OffStandIn.CHEESE)
        assertEquals(1, cheese.statut)
        // Rennet gives its own verdict at the head of the explanation, and présure is marked red.
        assertTrue(cheese.explicationNotHalal.startsWith(context.getString(R.string.contains_rennet)))
        assertRed(pager.findViewById(R.id.not_halal_ingredients), "présure")

        // Wine vinegar is flagged as vinegar; "sans alcool" does not count as alcohol.
        analyse(DRESSING)
        assertEquals(1, history.getHistoricItemWithNumber(DRESSING).statut)
        assertEquals(listOf("vinaigre de vin blanc"), redWords(DRESSING))
    }

    @Test
    fun flaggedWordsWithABracketAreMarkedByEachHalfOnTheIngredientsPage() {
        // Written straight into the history, so PagerActivity shows it without any analysis. In
        // its ingredients, porc appears only inside brackets.
        history.addToHistorique(HistoriqueObj("1", "1 Jan 2026", "Bonbons", "", "", "", "image_non_disponible", "", "Sucre, e471(porc), lard(porc), gélatine(bœuf)",
            "", "", "lard(porc)", "e471(porc)", "gélatine(bœuf)", "", 1, "", "", "", "", 1, "", ""))
        val pager = AppHost.launch(Intent(context, PagerActivity::class.java).putExtra("produit_code", "1"))
        // The red word's half "porc" is marked where it stands alone too, here inside the orange "e471(porc)".
        assertRed(pager.findViewById(R.id.liste_ingredients_scan), "porc")
    }

    @Test
    fun vinegarSwitchedOffIsNotTakenForAlcoholEither() {
        // (SettingsTest switches "Settings Pork" off through the settings screen.)
        context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putBoolean("Settings Vinegar", false).commit()
        analyse(DRESSING)
        // With vinegar off the dressing is judged halal (statut 0) with no red word, so the
        // alcohol check does not catch the wine vinegar instead.
        assertEquals(0, history.getHistoricItemWithNumber(DRESSING).statut)
        assertEquals(listOf<String>(), redWords(DRESSING))
    }

    @Test
    fun notFoundAndNoConnectionDialogsLeadOn() {
        // In the not-found dialog, button 1 returns to MainActivity and button 2 opens the form
        // for a new product; each pass runs a fresh analysis.
        for ((button, target) in listOf(R.id.btn_dialog_1 to MainActivity::class.java, R.id.btn_dialog_2 to AddProductActivity::class.java)) {
            val transition = analyse("2999999999999")
            assertEquals(context.getString(R.string.produit_introuvable), dialogTitle())
            clickDialog(button)
            // Lets the click's posted work run before the started intent is read.
            AppHost.idleFor(10)
            val next = shadowOf(transition).nextStartedActivity
            assertEquals(target.name, next.component!!.className)
            if (target == AddProductActivity::class.java) assertEquals("new_product", next.getStringExtra("edit_or_new"))
            assertTrue(transition.isFinishing)
        }
        // A code that is not found leaves no history row.
        assertFalse(history.hasItem("2999999999999"))

        // Only the analysis runs offline. The connection is back when the dialog button is
        // clicked, so the retry can reach the product.
        val transition = OffStandIn.offline { analyse(OffStandIn.PORK) }
        assertEquals(context.getString(R.string.error_connextion), dialogTitle())
        clickDialog(R.id.btn_dialog_2)
        val retry = AppHost.next(transition)!!
        // The screen the retry button starts must itself start PagerActivity once the product is
        // fetched.
        AppHost.waitUntil { shadowOf(retry).peekNextStartedActivity() != null }
        assertTrue(AppHost.next(retry) is PagerActivity)
    }

    @Test
    fun manualEntryOpensByTimeoutOrMenuAndRefusesInvalidCodes() {
        val scan = AppHost.launch(Intent(context, ScanActivity::class.java))
        val sheet = BottomSheetBehavior.from(scan.findViewById<View>(R.id.quick_view))
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)
        // The entry sheet starts hidden and expands by itself within 15 000 of idling.
        AppHost.idleFor(15_000)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)

        // Four codes the scan screen refuses: each shows the not-valid toast, so the count is 4,
        // and none starts a screen.
        for (code in listOf("12", "9771234567890", "9781234567897", "9791234567896")) type(scan, code)
        assertEquals(4, ShadowToast.shownToastCount())
        assertEquals(context.getString(R.string.txtBarcodeNotValid), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(scan).nextStartedActivity)

        sheet.state = BottomSheetBehavior.STATE_HIDDEN
        scan.findViewById<View>(R.id.button_more).performClick()
        val menu = shadowOf(scan.application).latestPopupWindow.contentView as ListView
        // Position 3 of the overflow popup expands the hidden sheet again with an empty field.
        menu.performItemClick(null, 3, 0) // "trouble scanning"
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        assertEquals("", scan.findViewById<EditText>(R.id.quickView_searchByBarcode).text.toString())
    }

    companion object {
        private const val DRESSING = "2000000000084" // wine vinegar, "arôme naturel sans alcool"
        /**
         * redWords splits the stored red-word string on this exact value.
         */
        private const val SEPARATOR = "سلمى و ريم"
    }
}
