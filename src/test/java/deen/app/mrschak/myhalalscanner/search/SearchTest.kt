/*
 * Follows the product search from the main menu through SearchMenu to the results screen, and the
 * alternatives page of a product's PagerActivity, with OffStandIn reset before each test and
 * switched offline where needed. search() drives the form and returns the results activity.
 * listed() waits for the toolbar title to leave its in-progress text, and names() and opened()
 * read and click the rows the RecyclerView has laid out. productPages() follows TransitionClass to
 * PagerActivity and keeps the ActivityController, so a test can tear the screen down mid-load.
 * Loads are awaited by polling the views they change.
 */
package deen.app.mrschak.myhalalscanner.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.hbb20.CountryCodePicker
import deen.app.mrschak.myhalalscanner.AppHost
import deen.app.mrschak.myhalalscanner.MainActivity
import deen.app.mrschak.myhalalscanner.OffStandIn
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CustomDialogClass
import deen.app.mrschak.myhalalscanner.scan.PagerActivity
import deen.app.mrschak.myhalalscanner.scan.TransitionClass
import deen.app.mrschak.myhalalscanner.scan.fragments.AlternativesFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The qualifiers fix screen size and density, so the RecyclerView lays out the same rows each
 * time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SearchTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each test starts from OffStandIn's initial data, since one test rewrites a stored product
     * file.
     */
    @Before
    fun setUp() = OffStandIn.reset()

    /** Main menu -> SearchMenu, France picked, [name] typed, then the button (or Enter): the results screen. */
    private fun search(name: String, enter: Boolean = false): Activity {
        val main = AppHost.launch(Intent(context, MainActivity::class.java))
        main.findViewById<View>(R.id.button_search).performClick()
        val menu = AppHost.next(main) as SearchMenu
        // FR is picked on the country picker; the results screen must receive it as the lowercase
        // "pays" extra.
        menu.findViewById<CountryCodePicker>(R.id.country_code_picker).setCountryForNameCode("FR")
        val field = menu.findViewById<EditText>(R.id.edittext_nom_produit)
        field.setText(name)
        if (enter) {
            // Enter is sent as a down and up pair; nothing may start on the down event, so one
            // press searches once.
            field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            assertNull(shadowOf(menu).peekNextStartedActivity())
            field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        } else {
            menu.findViewById<View>(R.id.button_search).performClick()
        }
        val list = AppHost.next(menu)!!
        assertEquals("fr", list.intent.getStringExtra("pays"))
        return list
    }

    private fun title(a: Activity) = a.findViewById<TextView>(R.id.text_titre_toolbar).text.toString()

    private fun listed(a: Activity): String {
        // The title holds the in-progress string until results arrive, then the list title with
        // its count.
        AppHost.waitUntil { title(a) != a.getString(R.string.in_progress) }
        return title(a)
    }

    private fun names(rows: RecyclerView): List<String> {
        // Only children already laid out are read, so this sees the rows that fit on the
        // configured screen.
        AppHost.idleFor(100)
        return (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tv_nom_produit).text.toString() }
    }

    private fun opened(from: Activity, rows: RecyclerView, name: String): String {
        // A name that is not shown gives index -1, and there is then no child to click.
        rows.getChildAt(names(rows).indexOf(name)).performClick()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(TransitionClass::class.java.name, intent.component!!.className)
        return intent.getStringExtra("produit_code")!!
    }

    private fun connectionDialog(): CustomDialogClass {
        // The dialog appears after the failed request, so the latest dialog is polled until it is
        // a showing CustomDialogClass.
        AppHost.waitUntil { (ShadowDialog.getLatestDialog() as? CustomDialogClass)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as CustomDialogClass
        assertEquals(context.getString(R.string.error_connextion), dialog.findViewById<TextView>(R.id.titre_dialog).text)
        return dialog
    }

    @Test
    fun searchFromTheMainMenuListsTheHalalProductsWithTheirCountAndARowOpensTheProduct() {
        val list = search("nuggets")
        // The count in the title and the set of names must match; row order is not checked.
        assertEquals(context.getString(R.string.liste_des_produits) + " (2)", listed(list))
        val rows = list.findViewById<RecyclerView>(R.id.my_recycler_view)
        assertEquals(setOf("Nuggets de poulet halal", "Nuggets de dinde"), names(rows).toSet())
        // The clicked row's intent must carry HALAL_2's code.
        assertEquals(OffStandIn.HALAL_2, opened(list, rows, "Nuggets de dinde"))
    }

    @Test
    fun enterSearchesOnceAndAnEmptyResultShowsListeVide() {
        val list = search("pizza", enter = true)
        assertEquals(context.getString(R.string.liste_des_produits) + " (0)", listed(list))
        // With no result, the empty message replaces the list.
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.liste_vide).visibility)
        assertEquals(View.GONE, list.findViewById<View>(R.id.my_recycler_view).visibility)
    }

    @Test
    fun noConnectionDialogRetriesTheSameSearchOrGoesBackToTheMenu() {
        // The search and its dialog both happen inside the offline block; the retry below runs
        // back online.
        val first = OffStandIn.offline { search("nuggets de dinde").also { connectionDialog() } }
        // btn_dialog_2 starts a new SearchListOfProductsActivity for the same query, which now
        // finds the single match.
        connectionDialog().findViewById<View>(R.id.btn_dialog_2).performClick()
        val retry = AppHost.next(first)!!
        assertEquals(SearchListOfProductsActivity::class.java, retry.javaClass)
        assertEquals(context.getString(R.string.liste_des_produits) + " (1)", listed(retry))

        // Relaunching with the retry's intent repeats the same search offline.
        val again = OffStandIn.offline { AppHost.launch(retry.intent).also { connectionDialog() } }
        // btn_dialog_1 leaves the search and returns to SearchMenu.
        connectionDialog().findViewById<View>(R.id.btn_dialog_1).performClick()
        assertEquals(SearchMenu::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    /** The product screen of [OffStandIn.NOT_LABELLED] on its alternatives page. */
    private fun productPages(): ActivityController<PagerActivity> {
        val transition = AppHost.launch(Intent(context, TransitionClass::class.java)
            .putExtra("produit_code", OffStandIn.NOT_LABELLED))
        // Waits until TransitionClass has started the next screen; peek leaves the intent to build
        // the pages from.
        AppHost.waitUntil { shadowOf(transition).peekNextStartedActivity() != null }
        // Built with Robolectric directly so the caller keeps the controller and can later pause,
        // stop and destroy the activity.
        val pages = Robolectric.buildActivity(PagerActivity::class.java, shadowOf(transition).nextStartedActivity).setup()
        // Page index 2 is the alternatives page.
        pages.get().findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        return pages
    }

    private fun alternatives(pager: PagerActivity) =
        pager.supportFragmentManager.fragments.filterIsInstance<AlternativesFragment>().single().requireView()

    @Test
    fun alternativesListHalalProductsOfTheLastCategoryAndExtendWidensItDownToTheFirst() {
        // The best-scanned alternative has no ingredients text, which does not hide the others.
        val held = File(OffStandIn.dir, "products/${OffStandIn.HALAL}.json")
        // Removes only ingredients_text from HALAL's stored product before the pages load.
        held.writeText(JSONObject(held.readText()).apply { remove("ingredients_text") }.toString())
        val pager = productPages().get()
        val page = alternatives(pager)
        val rows = page.findViewById<RecyclerView>(R.id.my_recycler_view)
        val found = page.findViewById<TextView>(R.id.numbre_products_textview)
        var adapter: Any? = null
        // Each finished load installs a new adapter, so waiting for one that differs from the last
        // one seen marks one more load, and the new adapter is remembered for the next call.
        fun reload() = AppHost.waitUntil { rows.adapter != null && rows.adapter !== adapter }.also { adapter = rows.adapter }

        reload()
        // The first load lists the last category's two halal products.
        assertEquals(context.getString(R.string.products_found) + " (2)", found.text.toString())
        assertEquals(setOf("Nuggets de poulet halal", "Nuggets de dinde"), names(rows).toSet())
        // Extend widens the category, and its result is awaited before the double tap.
        shadowOf(pager).clickMenuItem(R.id.extend)
        reload()
        // Extend tapped again while a load runs: only the last one is listed.
        repeat(2) { shadowOf(pager).clickMenuItem(R.id.extend) }
        reload()
        // At the widest category the label reads "  meats /" and three products are found.
        assertEquals("  meats /", page.findViewById<TextView>(R.id.categories_textview).text.toString())
        assertEquals(context.getString(R.string.products_found) + " (3)", found.text.toString())
        // One more extend has nothing wider and only shows the cant_extend toast.
        shadowOf(pager).clickMenuItem(R.id.extend)
        assertEquals(context.getString(R.string.cant_extend), ShadowToast.getTextOfLatestToast())
        // Merguez de bœuf appears only after widening, and its row opens its own code.
        assertEquals("2000000000077", opened(pager, rows, "Merguez de bœuf"))
    }

    @Test
    fun productPagesLeftBeforeTheAlternativesArriveCloseQuietly() {
        val pages = productPages()
        val rows = alternatives(pages.get()).findViewById<RecyclerView>(R.id.my_recycler_view)
        AppHost.waitUntil { rows.adapter != null }
        // A wider search starts, and the user leaves before it ends.
        shadowOf(pages.get()).clickMenuItem(R.id.extend)
        // The activity is torn down while the extend search is still running.
        pages.pause().stop().destroy()
        // Three seconds of wall time let the pending load finish after the page is destroyed; the
        // test passes if nothing throws.
        val end = System.currentTimeMillis() + 3_000
        AppHost.waitUntil { System.currentTimeMillis() > end }
    }
}
