// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent): not served by the registries here. No-op.
package com.umeng.analytics

object MobclickAgent {

    fun setPageCollectionMode(mode: PageMode) {
    }

    enum class PageMode { AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL }
}
