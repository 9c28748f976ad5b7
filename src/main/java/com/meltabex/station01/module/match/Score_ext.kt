/*
 * Keeps the match screens' settings and filters as top-level mutable properties shared by the
 * whole process, and builds a seven-day date strip. refreshDateList refills the shared dateList
 * with one formatDate result per day, from three days ago to three days ahead. formatDate turns a
 * millisecond timestamp into a two-line label and a year-month-day key, using the device's default
 * Calendar.
 */
package com.meltabex.station01.module.match

import com.meltabex.station01.entity.score.ScoreDate
import java.util.Calendar
import java.util.Date

var matchLanguage = 0
var cardEnable = true
var cornerEnable = true
var rankEnable = false
var showHot = false
var basketHomeAway = true
/**
 * Filled only by refreshDateList, which clears it first, so repeated calls never pile up entries.
 */
val dateList by lazy { mutableListOf<ScoreDate>() }
var showSettled = false
var matchFilter = FilterType.Hot
var leagueFilter = FilterType.NBA
val diyFootList by lazy { mutableListOf<Long>() }
val diyBasketList by lazy { mutableListOf<Long>() }
var keyword: String? = ""
var dateKey: String? = ""
var showOdds = false
var alertAttention = false

/**
 * Calendar months start at zero, hence the +1. Fields are not zero-padded, so month 3, day 5 gives
 * the label "3-5" plus a newline and the weekday, and a key ending "-3-5".
 */
fun formatDate(time: Long, isToday: Boolean = false): ScoreDate {
    val calendar = Calendar.getInstance()
    calendar.time = Date(time)
    val month: Int = calendar[Calendar.MONTH] + 1
    val day = calendar[Calendar.DATE]
    val year = calendar[Calendar.YEAR]
    val weekString = if (isToday) "今日" else {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the else branch covers only 7.
        when (calendar.get(Calendar.DAY_OF_WEEK)) {
            1 -> "周日"
            2 -> "周一"
            3 -> "周二"
            4 -> "周三"
            5 -> "周四"
            6 -> "周五"
            else -> "周六"
        }
    }
    val date = "${month}-$day\n${weekString}"
    return ScoreDate(date, "$year-${month}-$day")
}

fun refreshDateList() {
    dateList.clear()
    dateList.add(
        formatDate(
            System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000
        )
    )
    dateList.add(
        formatDate(
            System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000
        )
    )
    dateList.add(
        formatDate(System.currentTimeMillis() - 24 * 60 * 60 * 1000)
    )
    // Only this fourth entry, index 3, gets the today label instead of a weekday.
    dateList.add(formatDate(System.currentTimeMillis(), true))
    dateList.add(formatDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000))
    dateList.add(formatDate(System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000))
    dateList.add(formatDate(System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000))
}
