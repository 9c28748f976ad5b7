/*
 * Row with a company id and name, a change_time, and string values a, b and c that start empty.
 */
package com.meltabex.station01.entity

class BallOddSData {
    var company_id: Long = 0
    var name: String? = null
    var change_time: String? = null
    var a: String = ""
    var b: String = ""
    var c: String = ""
}
