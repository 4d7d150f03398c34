/*
 * Checks the scan history screen against MyHistoricDatabaseHandler: entries written by
 * TransitionClass or by store() appear newest first with a bookmark image, a swipe removes a row
 * behind an undoable snackbar, and the clear-all menu item empties everything. Rows are read
 * through the RecyclerView's view holders. bookmark() turns the loaded ImageView bitmap back into
 * a resource id and returns null until an image is loaded, so tests poll it before comparing.
 * swipe() calls the ItemTouchHelper callback directly, and tests advance the looper long enough
 * for the snackbar to close before checking the database.
 */
package deen.app.mrschak.myhalalscanner.scan.historic

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import deen.app.mrschak.myhalalscanner.AppHost
import deen.app.mrschak.myhalalscanner.MainActivity
import deen.app.mrschak.myhalalscanner.OffStandIn
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler
import deen.app.mrschak.myhalalscanner.scan.TransitionClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Opened on the app's context, so rows it adds are the ones the history screen reads, and
     * deletions made by the screen show up here.
     */
    private val db = MyHistoricDatabaseHandler(context)

    @Test
    fun analysedProductsShowNewestFirstAndATapReopensTheProduct() {
        // Resets OffStandIn before the three codes are looked up through TransitionClass.
        OffStandIn.reset()
        // Each analysis stores its product in the history.
        for (code in listOf(OffStandIn.PORK, OffStandIn.HALAL, OffStandIn.INCOMPLETE)) {
            AppHost.launch(Intent(context, TransitionClass::class.java).putExtra("produit_code", code))
            // Waiting for each row before the next launch fixes the insertion order the
            // newest-first check relies on.
            AppHost.waitUntil { db.hasItem(code) }
        }
        // Drops the intents the transitions queued, so the screen read after the menu action is
        // the history.
        shadowOf(context as android.app.Application).clearNextStartedActivities()
        val main = AppHost.launch(Intent(context, MainActivity::class.java))
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_history, 0)
        val history = AppHost.next(main) as HistoricScanActivity

        // The toolbar title carries the number of stored rows in parentheses.
        assertEquals("History (3)", title(history))
        val list = recycler(history)
        // Idling between polls lets image loading finish; all three bookmarks must be loaded
        // before names or colours are compared.
        AppHost.waitUntil { AppHost.idleFor(100); (0..2).all { bookmark(list, it) != null } }
        // Expected names come from the database in reverse insertion order, so row 0 must be the
        // last product analysed.
        val names = listOf(OffStandIn.INCOMPLETE, OffStandIn.HALAL, OffStandIn.PORK).map { db.getHistoricItemWithNumber(it).nom }
        assertEquals(names, (0..2).map { row(list, it).findViewById<TextView>(R.id.nom_produit).text.toString() })
        assertTrue(row(list, 0).findViewById<TextView>(R.id.date_ajout).text.isNotBlank())
        // Bookmark colour by status: incomplete -1 purple, halal 0 green, pork 1 red.
        assertEquals(listOf(R.drawable.marque_page_purple, R.drawable.marque_page_green, R.drawable.marque_page_red),
            (0..2).map { bookmark(list, it) })

        // Row 1 is HALAL, the middle of the three, so a click must start TransitionClass for that
        // code.
        row(list, 1).performClick()
        val next = shadowOf(history).nextStartedActivity
        assertEquals(TransitionClass::class.java.name, next.component!!.className)
        assertEquals(OffStandIn.HALAL, next.getStringExtra("produit_code"))
    }

    @Test
    fun swipeDeletesOnlyWhenTheSnackbarClosesWithoutUndo() {
        // Stored as A, B, C and shown newest first as C, B, A.
        store("1", "A"); store("2", "B"); store("3", "C")
        val history = AppHost.launch(Intent(context, HistoricScanActivity::class.java)) as HistoricScanActivity
        val list = recycler(history)

        // Swiping position 1 removes B from the list and the title count at once, while the
        // database delete waits for the snackbar.
        swipe(list, 1)
        assertEquals(listOf("C", "A"), history.listHistoric.map { it.nom })
        assertEquals("History (2)", title(history))
        snackbarAction(history).performClick()
        // Enough looper time for the snackbar to close by itself, so a delete not cancelled by
        // undo would already have run.
        AppHost.idleFor(5_000)
        // Undo puts the row back at its place and the database row stays.
        assertEquals(listOf("C", "B", "A"), history.listHistoric.map { it.nom })
        assertEquals("History (3)", title(history))
        assertTrue(db.hasItem("2"))

        // Two swipes in a row: each row is deleted once its snackbar is gone.
        swipe(list, 0); swipe(list, 0)
        // The first swipe removed C, the second B; both stay in the database while their snackbars
        // are up.
        assertTrue(db.hasItem("2"))
        AppHost.idleFor(5_000)
        // Once both snackbars are gone only A remains, and no screen is started while rows are
        // left.
        assertEquals(listOf("A"), db.allMyHistoric.map { it.nom })
        assertNull(shadowOf(history).nextStartedActivity)

        // Deleting the last row goes back to the main screen.
        swipe(list, 0)
        AppHost.idleFor(5_000)
        assertTrue(db.allMyHistoric.isEmpty())
        // With the database empty, the history screen starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(history).nextStartedActivity.component!!.className)
    }

    @Test
    fun clearAllEmptiesTheHistoryAfterTheConfirm() {
        store("1", "A"); store("2", "B")
        val history = AppHost.launch(Intent(context, HistoricScanActivity::class.java)) as HistoricScanActivity
        // Rows shown with their images loaded, as when the user picks the menu.
        AppHost.waitUntil { AppHost.idleFor(100); (0..1).all { bookmark(recycler(history), it) != null } }

        // The menu item first asks for confirmation; only the positive button clears.
        shadowOf(history).clickMenuItem(R.id.history_btn)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idleFor(1_000)

        assertTrue(db.allMyHistoric.isEmpty())
        assertEquals(0, recycler(history).childCount)
        assertEquals("History (0)", title(history))
        // The empty-history message is shown by its alpha reaching 1, not by its visibility.
        assertEquals(1f, history.findViewById<TextView>(R.id.database_vide).alpha)
    }

    /**
     * Adds one row keyed by code with the given name; the other text fields are empty.
     */
    private fun store(code: String, name: String) = db.addToHistorique(
        HistoriqueObj(code, "1 Jan 2026", name, "", "", "", "", "", "", "", "", "", "", "", "", 1, "", "", "", "", 0, "", ""))

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.text_titre_toolbar).text.toString()

    private fun recycler(activity: Activity) = activity.findViewById<RecyclerView>(R.id.my_recycler_view)

    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * createdFromResId is 0 when the bitmap did not come from a resource. That case and a drawable
     * that is not a BitmapDrawable both give null, so callers can poll until images load.
     */
    private fun bookmark(list: RecyclerView, position: Int): Int? =
        (row(list, position).findViewById<ImageView>(R.id.image_marque_page).drawable as? BitmapDrawable)
            ?.let { shadowOf(it.bitmap).createdFromResId }?.takeIf { it != 0 }

    /** Swipes the row as the ItemTouchHelper attached to the list would once the finger leaves it. */
    private fun swipe(list: RecyclerView, position: Int) {
        // single() fails unless exactly one ItemTouchHelper is attached as an item decoration.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }
            .filterIsInstance<ItemTouchHelper>().single()
        // mCallback is private in ItemTouchHelper, so it is read by reflection.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(list.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
        // Lets the adapter removal and the snackbar show before the caller asserts.
        AppHost.idleFor(100)
    }

    /**
     * Finds the undo button of the showing snackbar anywhere in the window.
     */
    private fun snackbarAction(activity: Activity): TextView =
        activity.window.decorView.findViewById(com.google.android.material.R.id.snackbar_action)
}
