/*
 * Shows the saved scan history as a list with the newest scan first, and lets the user swipe a row
 * away, tap it to open the product, or clear everything from the menu. onCreate loads every row
 * from MyHistoricDatabaseHandler, reverses the order and gives the result to HistoricAdapter. It
 * also sets up the banner ad: initAdviews has to run before initAdMob, because it fills in the
 * adViewContainer and adView that initAdMob is given. The toolbar count and the tap lookup both
 * read listHistoric, so they are only correct while that list matches what the adapter shows.
 */
package deen.app.mrschak.myhalalscanner.scan.historic

import android.animation.AnimatorInflater
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import deen.app.mrschak.myhalalscanner.BaseActivityWithAds
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import deen.app.mrschak.myhalalscanner.classes.SwipeToDeleteCallback
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler
import deen.app.mrschak.myhalalscanner.scan.TransitionClass
import deen.app.mrschak.myhalalscanner.search.ItemClickSupport

class HistoricScanActivity : BaseActivityWithAds() {

    /**
     * Rows in display order (newest first once onCreate has run), so a RecyclerView position can
     * index straight into it when a row is tapped.
     */
    var listHistoric: MutableList<HistoriqueObj> = ArrayList()
    lateinit var myRecyclerView: RecyclerView
    private lateinit var databaseVide: TextView
    private lateinit var db: MyHistoricDatabaseHandler
    private lateinit var adviewContainer: FrameLayout

    companion object {
        private const val AD_UNIT_ID_BANNER = "<HISTORIC_BANNER_AD_UNIT_ID>"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_histoyique_scan)

        myRecyclerView = findViewById(R.id.my_recycler_view)
        databaseVide = findViewById(R.id.database_vide)
        adviewContainer = findViewById(R.id.ad_view_container)

        db = MyHistoricDatabaseHandler(this)
        // toMutableList gives a mutable copy of the handler's result, so the swipe and clear paths
        // can remove from it.
        listHistoric = db.allMyHistoric.toMutableList()
        // The title is the history string followed by the count in brackets, so three stored scans
        // give a title ending in "(3)".
        setToolBarTitle(getString(R.string.history) + " " + "(" + listHistoric.size + ")")

        val myFunctions = MyFunctions(this)
        initAdviews()
        // initAdMob returns the new layout flag, which is stored back into initialLayoutComplete
        // so the base class keeps track of it.
        initialLayoutComplete = myFunctions.initAdMob(
            this,
            adViewContainer,
            adView,
            initialLayoutComplete,
            adSize,
            AD_UNIT_ID_BANNER
        )
        val mLinearLayoutManager = LinearLayoutManager(this)

        // Most recent scans first
        listHistoric = inverser(listHistoric)
        val mAdapter = HistoricAdapter(listHistoric)
        myRecyclerView.adapter = mAdapter
        myRecyclerView.layoutManager = mLinearLayoutManager

        val swipeDeleteHandler = object : SwipeToDeleteCallback(this) {
            // absoluteAdapterPosition is the swiped row's index in the adapter, and the adapter
            // removes that row. The title is then rebuilt from the current size of listHistoric.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                (myRecyclerView.adapter as HistoricAdapter).removeAt(
                    viewHolder.absoluteAdapterPosition,
                    this@HistoricScanActivity
                )
                setToolBarTitle(getString(R.string.history) + " " + "(" + listHistoric.size + ")")
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeDeleteHandler)
        itemTouchHelper.attachToRecyclerView(myRecyclerView)

        ItemClickSupport.addTo(myRecyclerView).setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
            override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
                // A row being swiped away has no position any more.
                if (position == RecyclerView.NO_POSITION) return
                val intent = Intent(this@HistoricScanActivity, TransitionClass::class.java)
                val bundle = Bundle()
                // Only the row's num is sent to TransitionClass, under the key "produit_code".
                bundle.putString("produit_code", listHistoric[position].num)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        })
        // When the history is empty, fading in the empty-state view is the only feedback the
        // screen gives.
        if (listHistoric.size == 0) {
            fadeIn(databaseVide)
        }
    }

    fun setmToolBarTitle(title: String) {
        setToolBarTitle(title)
    }

    private fun initAdviews() {
        adViewContainer = adviewContainer
        adView = AdView(this)
        adView.adUnitId = AD_UNIT_ID_BANNER
        adView.setAdSize(adSize)
    }


    /**
     * The animator is loaded again from resources on each call and aimed at the given view; if
     * loading returns null, nothing is animated.
     */
    private fun fadeIn(chose: View) {
        val fadeIn = AnimatorInflater.loadAnimator(this, R.animator.alpha_in)
        if (fadeIn != null) {
            fadeIn.setTarget(chose)
            fadeIn.start()
        }
    }

    private fun fadeOut(chose: View) {
        val fadeOut = AnimatorInflater.loadAnimator(this, R.animator.alpha_out)
        if (fadeOut != null) {
            fadeOut.setTarget(chose)
            fadeOut.start()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_history, menu)
        return true
    }

    /**
     * Only history_btn is handled here. With rows present it asks for confirmation before
     * clearing; with none it just pulses the empty-state view.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.history_btn) {
            if (listHistoric.size > 0) {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setMessage(R.string.vider_historique)
                    .setPositiveButton(R.string.yes) { dialogInterface, i ->
                        db.clearDatabase()
                        listHistoric.clear()
                        // Else the cleared rows stay in the list, and a tap on one reads past its end.
                        myRecyclerView.adapter!!.notifyDataSetChanged()
                        setmToolBarTitle(getString(R.string.liste_vide))
                        fadeIn(databaseVide)
                        fadeOut(myRecyclerView)
                        setToolBarTitle(getString(R.string.history) + " " + "(" + listHistoric.size + ")")
                        val scale = AnimatorInflater.loadAnimator(
                            this,
                            R.animator.scale
                        )
                        if (scale != null) {
                            scale.setTarget(databaseVide)
                            scale.start()
                        }
                    }
                    .setNegativeButton(R.string.no, null)
                alertDialog.show()
            } else {
                val scale =
                    AnimatorInflater.loadAnimator(this, R.animator.scale)
                if (scale != null) {
                    scale.setTarget(databaseVide)
                    scale.start()
                }
            }
        }

        // Every item, including history_btn, is also passed on to the superclass.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a new list by reading the input's indices from last to first, so [a, b, c] becomes
     * [c, b, a]. An empty input gives an empty list, and the input itself is not changed.
     */
    private fun inverser(listATrier: List<HistoriqueObj>): MutableList<HistoriqueObj> {
        val newListe = ArrayList<HistoriqueObj>()
        for (i in listATrier.indices.reversed()) {
            newListe.add(listATrier[i])
        }

        return newListe
    }


}
