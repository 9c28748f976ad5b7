// Stand-in for GSYVideoPlayer's Exo2 player manager (tv.danmaku.ijk.media.exo2): not served by the registries here.
package tv.danmaku.ijk.media.exo2

import com.shuyu.gsyvideoplayer.player.IPlayerManager

class Exo2PlayerManager : IPlayerManager
