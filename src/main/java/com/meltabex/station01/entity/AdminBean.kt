/*
 * Holds a single isAdmin flag, false until it is set.
 */
package com.meltabex.station01.entity

class AdminBean {
    var isAdmin: Boolean = false
}
