/*
 * Caches child views by id after the first findViewById, so later lookups during binding skip the
 * tree search. The typed getters cast and throw if the view has another type.
 */
package app.score.adapter

import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val views = SparseArray<View>()

    fun getView(id: Int): View = views.get(id) ?: itemView.findViewById<View>(id).also { views.put(id, it) }

    fun getTextView(id: Int): TextView = getView(id) as TextView

    fun getImageView(id: Int): ImageView = getView(id) as ImageView
}
