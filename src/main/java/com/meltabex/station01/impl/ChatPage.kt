/*
 * Callbacks for page switches and for the keyboard showing or hiding, with its height.
 */
package com.meltabex.station01.impl

interface ChatPage {
    fun onPageChanged(position: Int)

    fun keyboardChange(show: Boolean, keyboardHeight: Int)
}
