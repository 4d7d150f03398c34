/*
 * Shows scan history entries in a RecyclerView and lets a row be deleted with a chance to undo.
 * onBindViewHolder fills each row and stores the context that the delete steps reuse later, so
 * removeAt works only after at least one row has been bound. removeAt drops the item from the
 * in-memory list at once and shows a snackbar. undoDelete puts the item back, while the snackbar's
 * dismiss callback removes it from MyHistoricDatabaseHandler only if the shared delete flag is
 * still set. The list passed in is the one that gets changed, so whoever holds it sees the same
 * removals and reinsertions.
 */
package deen.app.mrschak.myhalalscanner.scan.historic

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso

import deen.app.mrschak.myhalalscanner.MainActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler

class HistoricAdapter (private val historicObjsList: MutableList<HistoriqueObj>) : RecyclerView.Adapter<HistoricAdapter.ViewHolder>() {
    /**
     * Index the last removed item came from, where undoDelete puts it back. For example, after
     * removeAt(1) on a three-item list, undo puts the item back at index 1 and the count returns
     * to 3.
     */
    private var positionSnack = 0
    private lateinit var viewSnack: View
    private lateinit var db: MyHistoricDatabaseHandler
    /**
     * removeAt sets this to true and undoDelete clears it. The dismiss callback reads it to decide
     * whether the database row is deleted.
     */
    private var delete = false
    private lateinit var historicObj: HistoriqueObj
    private lateinit var recentlyDeletedItem: HistoriqueObj
    private lateinit var context: Context
    private lateinit var activity: HistoricScanActivity


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nomProduitTv: TextView = itemView.findViewById(R.id.nom_produit)
        var dateTv: TextView = itemView.findViewById(R.id.date_ajout)
        var imageMarquePage: ImageView = itemView.findViewById(R.id.image_marque_page)
        var imageProduit: ImageView = itemView.findViewById(R.id.image_produit)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.activity_histoyique_item, parent, false)

        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        context = holder.itemView.context
        historicObj = historicObjsList[position]
        // Paths that contain "non" and empty paths both get the placeholder drawable. Any other
        // value is passed to Picasso as the image source.
        if (historicObj.imagePathSmall.contains("non")) {
            Picasso.with(holder.imageProduit.context).load(R.drawable.image_unavailable_piti).into(holder.imageProduit)
        } else {
            if (historicObj.imagePathSmall.isNotEmpty()) {
                Picasso.with(holder.imageProduit.context).load(historicObj.imagePathSmall).into(holder.imageProduit)
            } else {
                Picasso.with(holder.imageProduit.context).load(R.drawable.image_unavailable_piti).into(holder.imageProduit)
            }
        }
        holder.nomProduitTv.text = historicObj.nom
        val date: String = holder.nomProduitTv.context.getString(R.string.date_ajout) + historicObj.date
        holder.dateTv.text = date

        db = MyHistoricDatabaseHandler(context)

        // Bookmark colour reflects the product's status
        when (historicObj.statut) {
            -1 -> Picasso.with(holder.imageProduit.context).load(R.drawable.marque_page_purple).into(holder.imageMarquePage)
            0 -> Picasso.with(holder.imageProduit.context).load(R.drawable.marque_page_green).into(holder.imageMarquePage)
            1 -> Picasso.with(holder.imageProduit.context).load(R.drawable.marque_page_red).into(holder.imageMarquePage)
            2 -> Picasso.with(holder.imageProduit.context).load(R.drawable.marque_page_orange).into(holder.imageMarquePage)
        }
        viewSnack = holder.nomProduitTv
    }

    fun removeAt(position: Int, mActivity: HistoricScanActivity) {
        activity = mActivity
        // The row bound last may have been removed and detached since, so the snackbar hangs on the list.
        viewSnack = mActivity.myRecyclerView
        // An out-of-range position is ignored, so nothing is removed and no snackbar appears.
        if (position >= 0 && position < historicObjsList.size) {
            recentlyDeletedItem = historicObjsList[position]
            historicObjsList.removeAt(position)
            notifyItemRemoved(position)
            positionSnack = position
            delete = true
            showUndoSnackbar()
        }
    }

    private fun showUndoSnackbar() {
        val snackbar = Snackbar.make(viewSnack, R.string.deleted, Snackbar.LENGTH_LONG)
        // This uses the context stored by the most recent bind, because removeAt does not set it.
        snackbar.setAction(context.getString(R.string.undo)) { undoDelete() }
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.red_500))
        snackbar.show()
        // Each snackbar deletes its own row, as a later swipe replaces recentlyDeletedItem.
        val deletedItem = recentlyDeletedItem
        // The item is only removed from the database once the snackbar is gone without undo
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            // Pressing undo also dismisses the snackbar, so this callback runs then too. By that
            // point undoDelete has already cleared delete, so nothing is removed from the
            // database.
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                if (delete) {
                    db = MyHistoricDatabaseHandler(context)
                    db.deleteProduct(deletedItem.num)
                    // Once the last entry has been deleted for good, the user is sent to
                    // MainActivity instead of staying on an empty list.
                    if (historicObjsList.size == 0) {
                        context.startActivity(Intent(context, MainActivity::class.java))
                    }
                }
            }
        })
    }

    private fun undoDelete() {
        delete = false
        // The item goes back at its old index, so a row that was at position 1 reappears at
        // position 1.
        historicObjsList.add(positionSnack, recentlyDeletedItem)
        // The toolbar title shows the restored count. For example, with three items back, it reads
        // the history label followed by " (3)".
        activity.setmToolBarTitle(context.getString(R.string.history) + " (" + historicObjsList.size + ")")
        notifyItemInserted(positionSnack)
    }

    override fun getItemCount(): Int {
        return historicObjsList.size
    }
}
