/*
 * Keeps one shared list of activities that callers add and remove. finishActivity finishes every
 * listed activity whose class simple name matches.
 */
package app.attrs.utils

import android.app.Activity

class ActivityStack private constructor() {

    private val activities = mutableListOf<Activity>()

    fun add(activity: Activity) {
        activities.add(activity)
    }

    fun remove(activity: Activity) {
        activities.remove(activity)
    }

    /** Finishes every live activity whose class simple name equals [simpleName]. */
    fun finishActivity(simpleName: String) {
        // filter copies the matches first, so a remove during the loop cannot disturb it.
        activities.filter { it.javaClass.simpleName == simpleName }.forEach { it.finish() }
    }

    companion object {
        private val instance = ActivityStack()

        fun getInstance(): ActivityStack = instance
    }
}
