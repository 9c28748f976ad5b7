/*
 * Pairs a menu label with the action type a click reports.
 */
package app.attrs.widget.pop

class PopItem(val title: String, val type: Type) {

    enum class Type { Delete, DeleteAll, WithDraw, Forward, Collection, Quote, MultipleSelect, AddEmoji }
}
