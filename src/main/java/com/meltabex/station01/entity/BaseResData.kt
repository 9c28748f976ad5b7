/*
 * The response classes here extend this for code and msg, which start at 0 and empty.
 */
package com.meltabex.station01.entity

open class BaseResData {
    var code: Int = 0
    var msg: String = ""
}
