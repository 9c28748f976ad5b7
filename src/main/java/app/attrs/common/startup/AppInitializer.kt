package app.attrs.common.startup

import android.app.Application
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.net.SocketClient

object AppInitializer {

    private var done = false

    @Synchronized
    fun init(app: Application) {
        if (done) return
        done = true
        DbDao.init(app)
        SocketClient.start()
    }
}
