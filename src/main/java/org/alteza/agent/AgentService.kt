package org.alteza.agent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.jcraft.jsch.JSch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class AgentService : Service() {
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannels(this)
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, "status")
            .setSmallIcon(R.drawable.ic_agent).setContentTitle(getString(R.string.app_name)).build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start, notably after pairing, turns adb on if it may.
        AdbEnabler.enableAdb(this)
        if (worker?.isAlive != true) worker = Thread(::keepEnrolled).apply { isDaemon = true; start() }
        return START_STICKY
    }

    private fun keepEnrolled() {
        val prefs = Prefs(this)
        while (prefs.isConfigured) {
            try {
                holdTunnel(prefs, enroll(prefs))
            } catch (e: Exception) {
                status = e.message ?: e.toString()
            }
            Thread.sleep(RETRY_MS)
        }
    }

    private fun enroll(prefs: Prefs): Registration {
        val body = JSONObject().put("token", prefs.enrollToken).put("deviceId", prefs.deviceId)
            .put("publicKey", SshIdentity(this).getPublicKey())
        val answer = JSONObject(post("${prefs.apiUrl}/enroll", body))
        val tunnel = with(answer.getJSONObject("tunnel")) {
            TunnelConfig(getString("host"), getInt("port"), getString("user"), getString("hostKey"), getInt("remotePort"))
        }
        return Registration(answer.getString("deviceToken"), answer.getLong("heartbeatSeconds"), tunnel)
    }

    private fun holdTunnel(prefs: Prefs, registration: Registration) {
        val tunnel = registration.tunnel
        val jsch = JSch()
        jsch.addIdentity(SshIdentity(this).privateKeyFile.path)
        val knownHost = if (tunnel.port == 22) tunnel.host else "[${tunnel.host}]:${tunnel.port}"
        jsch.setKnownHosts("$knownHost ${tunnel.hostKey}".byteInputStream())
        val session = jsch.getSession(tunnel.user, tunnel.host, tunnel.port)
        session.setConfig("StrictHostKeyChecking", "yes")
        try {
            session.connect(TIMEOUT_MS)
            session.setPortForwardingR(tunnel.remotePort, "127.0.0.1", ADB_PORT)
            status = "Connected"
            while (session.isConnected) {
                post("${prefs.apiUrl}/heartbeat", JSONObject().put("deviceToken", registration.deviceToken))
                Thread.sleep(registration.heartbeatSeconds * 1000)
            }
        } finally {
            session.disconnect()
        }
    }

    private fun post(url: String, body: JSONObject): String {
        with(URL(url).openConnection() as HttpURLConnection) {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            doOutput = true
            outputStream.use { it.write(body.toString().toByteArray()) }
            if (responseCode != 200) error("HTTP $responseCode")
            return inputStream.bufferedReader().use { it.readText() }
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val ADB_PORT = 5555
        private const val TIMEOUT_MS = 15_000
        private const val RETRY_MS = 30_000L

        @Volatile
        var status = ""
            private set

        fun start(context: Context) = context.startForegroundService(Intent(context, AgentService::class.java))

        fun notifyPaired(context: Context) = start(context)

        fun createChannels(context: Context) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
                NotificationChannel("status", context.getString(R.string.channel_status), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("pairing", context.getString(R.string.channel_pairing),
                    NotificationManager.IMPORTANCE_HIGH)))
        }
    }
}
