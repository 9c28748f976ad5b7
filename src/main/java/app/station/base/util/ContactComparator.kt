/*
 * Orders contacts by letter, with null or # letters last. For example, A, #, B sort to A, B, #.
 * Other letters compare as plain strings, so case matters.
 */
package app.station.base.util

import com.meltabex.station01.entity.user.BaseUserBean

class ContactComparator : Comparator<BaseUserBean> {

    override fun compare(o1: BaseUserBean, o2: BaseUserBean): Int {
        val a = o1.letter
        val b = o2.letter
        val aLast = a == null || a == "#"
        val bLast = b == null || b == "#"
        return when {
            aLast && bLast -> 0
            aLast -> 1
            bLast -> -1
            else -> a!!.compareTo(b!!)
        }
    }
}
