// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): not served by the registries here. Keeps player state only, decodes nothing.
package com.shuyu.gsyvideoplayer.listener

import android.view.View

fun interface LockClickListener {
    fun onClick(view: View, lock: Boolean)
}
