package org.alteza.agent

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Collects the wireless-debugging pairing code through a reply-input
 * notification and performs the pair on a bounded worker.
 */
class PairingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val code = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(KEY_CODE)?.toString()?.trim()
        val host = intent.getStringExtra(EXTRA_HOST)
        val port = intent.getIntExtra(EXTRA_PORT, -1)
        if (host == null || port <= 0) return
        if (code.isNullOrEmpty()) {
            showCodePrompt(context, host, port)
            return
        }

        val pending = goAsync()
        Thread {
            try {
                val error = pair(context, host, port, code)
                showResult(context, error ?: "Paired. adb will now be enabled automatically.")
                if (error == null) AgentService.notifyPaired(context)
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun pair(context: Context, host: String, port: Int, code: String): String? {
        val paired = AtomicBoolean(false)
        val failure = AtomicReference<Throwable?>(null)
        val thread = Thread {
            try {
                AdbClient(context).use { adb -> paired.set(adb.pair(host, port, code)) }
            } catch (t: Throwable) {
                failure.set(t)
            }
        }
        thread.isDaemon = true
        thread.start()
        thread.join(PAIR_DEADLINE_MS)
        if (thread.isAlive) return "Pairing timed out"
        failure.get()?.let { return "Pairing failed: ${it.message}" }
        if (!paired.get()) return "Pairing failed"

        return AdbEnabler.grantSecureSettings(context)?.let { "Paired, but $it" }
    }

    companion object {
        private const val PAIR_DEADLINE_MS = 20_000L
        private const val KEY_CODE = "code"
        private const val EXTRA_HOST = "host"
        private const val EXTRA_PORT = "port"
        private const val NOTIFICATION_ID = 2

        fun showCodePrompt(context: Context, host: String, port: Int) {
            val reply = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, PairingReceiver::class.java)
                    .putExtra(EXTRA_HOST, host)
                    .putExtra(EXTRA_PORT, port),
                // Remote input updates this broadcast's extras, so it must be
                // mutable even though it targets only our explicit receiver.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            val action = NotificationCompat.Action.Builder(
                R.drawable.ic_agent, context.getString(R.string.pairing_code), reply
            ).addRemoteInput(
                RemoteInput.Builder(KEY_CODE)
                    .setLabel(context.getString(R.string.pairing_code))
                    .build(),
            ).build()
            val notification = NotificationCompat.Builder(context, "pairing")
                .setSmallIcon(R.drawable.ic_agent)
                .setContentTitle(context.getString(R.string.pairing_found))
                .setContentText(context.getString(R.string.pairing_enter))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(action)
            notify(context, notification)
        }

        private fun showResult(context: Context, message: String) {
            notify(
                context,
                NotificationCompat.Builder(context, "pairing")
                    .setSmallIcon(R.drawable.ic_agent)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message)),
            )
        }

        private fun notify(context: Context, builder: NotificationCompat.Builder) {
            AgentService.createChannels(context)
            context.getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, builder.build())
        }
    }
}
