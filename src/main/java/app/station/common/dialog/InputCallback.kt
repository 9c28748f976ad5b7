/*
 * Receives the text entered when an input dialog is confirmed.
 */
package app.station.common.dialog

interface InputCallback {
    fun onInput(text: String?)
}
