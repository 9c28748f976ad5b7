// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): not served by the registries here. Keeps player state only, decodes nothing.
package com.shuyu.gsyvideoplayer.player

class IjkPlayerManager : IPlayerManager
