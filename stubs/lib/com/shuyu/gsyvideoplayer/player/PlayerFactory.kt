// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): not served by the registries here. Keeps player state only, decodes nothing.
package com.shuyu.gsyvideoplayer.player

object PlayerFactory {

    private var playManager: Class<out IPlayerManager> = IjkPlayerManager::class.java

    @JvmStatic
    fun getPlayManager(): IPlayerManager = playManager.getDeclaredConstructor().newInstance()

    @JvmStatic
    fun setPlayManager(cls: Class<out IPlayerManager>) {
        playManager = cls
    }
}
