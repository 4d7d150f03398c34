/*
 * Adds row click handling to a RecyclerView. It does this by putting shared click and long-click
 * listeners on each child view as that view attaches to the window, then passing the row's adapter
 * position to the registered callback. The instance is stored as a tag on the RecyclerView under
 * R.id.item_click_support, so calling addTo again returns the same object. A listener is only put
 * on a row when that row attaches, so setOnItemClickListener should be called before the rows are
 * laid out.
 */
package deen.app.mrschak.myhalalscanner.search

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import deen.app.mrschak.myhalalscanner.R

class ItemClickSupport private constructor(private val mRecyclerView: RecyclerView) {
    private var mOnItemClickListener: OnItemClickListener? = null
    private var mOnItemLongClickListener: OnItemLongClickListener? = null

    private val mOnClickListener = View.OnClickListener { v ->
        if (mOnItemClickListener != null) {
            // getChildViewHolder maps the clicked view to its holder. absoluteAdapterPosition can
            // be NO_POSITION while a row is being removed, so callers have to check for it.
            val holder = mRecyclerView.getChildViewHolder(v)

            mOnItemClickListener!!.onItemClicked(
                mRecyclerView,
                holder.absoluteAdapterPosition,
                v
            )
        }
    }

    private val mOnLongClickListener = View.OnLongClickListener { v ->
        if (mOnItemLongClickListener != null) {
            val holder = mRecyclerView.getChildViewHolder(v)

            return@OnLongClickListener mOnItemLongClickListener!!.onItemLongClicked(
                mRecyclerView,
                holder.absoluteAdapterPosition,
                v
            )
        }
        // With no long-click callback registered, returning false leaves the event unconsumed.
        false
    }

    private val mAttachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            if (mOnItemClickListener != null) {
                view.setOnClickListener(mOnClickListener)
            }
            if (mOnItemLongClickListener != null) {
                view.setOnLongClickListener(mOnLongClickListener)
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {}
    }

    /**
     * The tag is set before the attach listener is registered, so addTo finds this instance from
     * the start.
     */
    init {
        mRecyclerView.setTag(R.id.item_click_support, this)
        mRecyclerView.addOnChildAttachStateChangeListener(this.mAttachListener)
    }

    fun setOnItemClickListener(listener: OnItemClickListener): ItemClickSupport {
        mOnItemClickListener = listener
        return this
    }

    interface OnItemClickListener {
        fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View)
    }

    interface OnItemLongClickListener {
        fun onItemLongClicked(recyclerView: RecyclerView, position: Int, v: View): Boolean
    }

    companion object {
        /**
         * Returns the instance already tagged on the view if there is one. Otherwise it creates a
         * new one, which tags and registers itself in init.
         */
        fun addTo(view: RecyclerView): ItemClickSupport {
            var support = view.getTag(R.id.item_click_support) as? ItemClickSupport
            if (support == null) {
                support = ItemClickSupport(view)
            }
            return support
        }
    }
}
