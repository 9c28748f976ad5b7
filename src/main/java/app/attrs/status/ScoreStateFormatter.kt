/*
 * Maps numeric match states to display labels. -1 means finished in both sports, and unknown codes
 * fall back to an in-progress label.
 */
package app.attrs.status

object ScoreStateFormatter {

    fun footStatus(state: Int): String = when (state) {
        0 -> "未开"
        1 -> "上半场"
        2 -> "中场"
        3 -> "下半场"
        -1 -> "完场"
        else -> "进行中"
    }

    fun basketStatus(state: Int): String = when (state) {
        0 -> "未开"
        in 1..4 -> "第${state}节"
        50 -> "中场"
        -1 -> "完场"
        else -> "进行中"
    }
}
