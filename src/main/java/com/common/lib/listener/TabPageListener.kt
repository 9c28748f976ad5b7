/*
 * Notified with a page index when a tab page's visibility changes.
 */
package com.common.lib.listener

interface TabPageListener {
    fun onPageVisibilityChanged(page: Int)
}
