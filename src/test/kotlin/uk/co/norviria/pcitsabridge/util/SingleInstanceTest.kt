package uk.co.norviria.pcitsabridge.util

import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A second start of the app is refused while the first holds its port. */
class SingleInstanceTest {
    @Test
    fun secondInstanceIsRefusedWhileTheFirstHoldsThePort() {
        val port = ServerSocket(0).use { it.localPort }
        val first = SingleInstance()
        assertFalse(first.alreadyRunning(port))
        assertTrue(SingleInstance().alreadyRunning(port))
    }
}
