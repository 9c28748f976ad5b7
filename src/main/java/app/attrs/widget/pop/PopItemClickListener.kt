/*
 * Receives the PopItem whose entry was clicked in a PopMenuBuilder menu.
 */
package app.attrs.widget.pop

interface PopItemClickListener {
    fun onItemClick(item: PopItem)
}
