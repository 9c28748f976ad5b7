/*
 * Global accessor for the app context, plus process-wide mode flags. Chat starts enabled; simple
 * and minimal modes start disabled.
 */
package app.shared.common.base

import android.content.Context
import com.meltabex.station01.core.App

object AppContextHolder {

    private var chatEnabled = true
    var simpleMode = false
    var minimalMode = false

    /**
     * Throws if App.instance has not been set yet.
     */
    @JvmStatic
    fun getContext(): Context = App.instance!!

    fun setChatEnabled(enabled: Boolean) {
        chatEnabled = enabled
    }

    fun isChatEnabled(): Boolean = chatEnabled

    fun isSimpleMode(): Boolean = simpleMode

    fun isMinimalMode(): Boolean = minimalMode
}
