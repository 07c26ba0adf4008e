// Stand-in for adb's pairing (SPAKE2 over TLS) and transport, which no package serves:
// pair only checks that the pairing port answers; shell runs nothing.
package org.alteza.agent

import android.content.Context
import java.io.Closeable
import java.net.Socket

class AdbClient(context: Context) : Closeable {

    fun pair(host: String, port: Int, code: String): Boolean {
        Socket(host, port).close()
        return true
    }

    fun shell(command: String): String = ""

    override fun close() {}
}
