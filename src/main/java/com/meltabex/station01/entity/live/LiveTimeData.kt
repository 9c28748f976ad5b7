/*
 * Holds a date and a week label, both empty strings by default.
 */
package com.meltabex.station01.entity.live

class LiveTimeData {
    var date: String = ""
    var week: String = ""
}
