/*
 * Returns twelve hex colour strings as a new array on each call.
 */
package com.meltabex.station01.feature.room

fun colors(): Array<String> = arrayOf(
    "#E57373", "#F06292", "#BA68C8", "#9575CD", "#7986CB", "#64B5F6",
    "#4DB6AC", "#81C784", "#DCE775", "#FFB74D", "#FF8A65", "#A1887F"
)
