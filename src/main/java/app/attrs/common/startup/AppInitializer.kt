package app.attrs.common.startup

import android.app.Application
import app.shared.common.net.HostConfig
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.net.SocketClient

object AppInitializer {

    private var done = false

    @Synchronized
    fun init(app: Application) {
        if (done) return
        done = true
        DbDao.init(app)
        SocketClient.start()
        // The remote config may move the API, socket and H5 hosts; a backend that cannot be reached keeps them.
        val config = HostConfig.apiHost + "host.json"
        Thread { runCatching { OkClientHelper.updateHosts(config) } }.start()
    }
}
