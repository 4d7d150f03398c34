/*
 * Shows a list of search results in a RecyclerView. Each row is inflated from one layout, and
 * ViewHolder looks up its views once. onBindViewHolder then fills those views with a result's
 * name, store and brand, plus a thumbnail loaded through Picasso.
 */
package deen.app.mrschak.myhalalscanner.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import deen.app.mrschak.myhalalscanner.R

class SearchRecyclerAdapter ( private val searchObjsList : List<SearchObj> ) : RecyclerView.Adapter<SearchRecyclerAdapter.ViewHolder>() {

    override fun getItemCount() : Int {
        return searchObjsList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false for attachToRoot lets RecyclerView attach the row itself while the row
        // still gets the parent's layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_search_list_products_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val obj = searchObjsList[position]
        holder.productNameTv.text = obj.nomProduct
        holder.storeTv.text = obj.store
        holder.brandTv.text = obj.brand

        // The placeholder drawable is chosen when the full-size path contains the marker text.
        // Otherwise the small path is loaded, so both image fields must be set.
        if(obj.imagePath.contains("image_non_disponible"))
            Picasso.with(holder.image.context).load(R.drawable.image_unavailable_piti).into(holder.image)
        else
            Picasso.with(holder.image.context).load(obj.imagePathSmall).into(holder.image)

    }


    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var productNameTv: TextView = itemView.findViewById(R.id.tv_nom_produit)
        var storeTv: TextView = itemView.findViewById(R.id.tv_store)
        var brandTv: TextView = itemView.findViewById(R.id.tv_brand)
        var image : ImageView = itemView.findViewById(R.id.image_produit)
    }


}
