package app.shared.common.net

import java.net.URI

/**
 * Backend addresses, all derived from one setting: the JVM system property `station.backend`,
 * else the environment variable `STATION_BACKEND`, else this machine's stand-in.
 */
object HostConfig {

    private val base: String = (System.getProperty("station.backend")?.takeIf { it.isNotBlank() }
        ?: System.getenv("STATION_BACKEND")?.takeIf { it.isNotBlank() }
        ?: "http://127.0.0.1:8765/").let { if (it.endsWith("/")) it else "$it/" }

    private val authority: String = URI(base).authority

    var apiHost: String = base
    var wsHost: String = "ws://$authority/ws"
    var matchWsHost: String = "ws://$authority/match_ws"
    var webBaseUrl: String = base + "h5/"
}
