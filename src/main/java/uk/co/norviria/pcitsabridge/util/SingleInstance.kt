/*
 * Detects another running copy by trying to bind a server socket to the given port on the loopback
 * address only.
 */
package uk.co.norviria.pcitsabridge.util

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import uk.co.norviria.common.log.Log

class SingleInstance {

    private var ss: ServerSocket? = null

    fun alreadyRunning(port : Int): Boolean {
        try {
            // Keeping the socket in ss holds the port bound, so a later bind attempt elsewhere
            // fails.
            ss = ServerSocket(port, 10, InetAddress.getLoopbackAddress())
            Log.i { "Single Instance socket created on port $port" }
        } catch (e: IOException) {
            Log.i { "Single Instance socket on port $port not created: ${e.message}" }
            return true
        }
        return false
    }

}
