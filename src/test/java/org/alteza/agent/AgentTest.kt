package org.alteza.agent

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.DialogInterface
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val local = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 30_000 }

    private fun started() = shadowOf(app).nextStartedService?.component?.className == AgentService::class.java.name

    @Test
    fun saveStartsTheAgentWhenConfigured() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.findViewById<EditText>(R.id.api_url).setText("https://agents.example/api/")
        val save = activity.findViewById<Button>(R.id.save)
        save.performClick()
        assertFalse(started())
        activity.findViewById<EditText>(R.id.enroll_token).setText("secret")
        save.performClick()
        assertEquals("https://agents.example/api", Prefs(app).apiUrl)
        assertTrue(started())
    }

    @Test
    fun setupLinkAsksThenConnects() {
        Robolectric.buildActivity(MainActivity::class.java,
            Intent.parseUri("alteza://enroll?url=https://agents.example:8443/api&token=abc", 0)).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Connect to agents.example:8443?", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("abc", Prefs(app).enrollToken)
        assertTrue(started())

        Robolectric.buildActivity(MainActivity::class.java, Intent.parseUri("alteza://enroll?url=http://x", 0)).setup()
        assertEquals("Invalid setup link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun agentEnrollsThenOpensTheTunnel() {
        var enroll = JSONObject()
        val server = HttpServer.create(InetSocketAddress(local.inetAddress, 0), 0)
        server.createContext("/enroll") {
            enroll = JSONObject(it.requestBody.readBytes().decodeToString())
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { body -> body.write(("""{"deviceToken":"d","heartbeatSeconds":9,"tunnel":{"host":""" +
                """"127.0.0.1","port":${local.localPort},"user":"u","hostKey":"ssh-rsa AAAA","remotePort":9}}""").toByteArray()) }
        }
        server.start()
        Prefs(app).setServer("http://127.0.0.1:${server.address.port}", "tok")
        Robolectric.buildService(AgentService::class.java).create().startCommand(0, 1)
        assertTrue(local.accept().getInputStream().bufferedReader().readLine().startsWith("SSH-2.0-"))
        assertEquals("tok", enroll.getString("token"))
        assertEquals(Prefs(app).deviceId, enroll.getString("deviceId"))
        assertEquals(SshIdentity(app).getPublicKey(), enroll.getString("publicKey"))
        server.stop(0)
    }

    @Test
    fun pairButtonPairsWithTheCode() {
        Robolectric.setupActivity(MainActivity::class.java).findViewById<Button>(R.id.pair).performClick()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply {
            serviceName = "adb"; serviceType = "_adb-tls-pairing._tcp"; host = local.inetAddress; port = local.localPort
        }
        nsd.getDiscoveryListeners(service.serviceType)!!.single().onServiceFound(service)
        nsd.getResolveListeners(service)!!.single().onServiceResolved(service)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val action = notifications.allNotifications.single().actions.single()
        val code = Bundle().apply { putString("code", "123456") }
        action.actionIntent.send(app, 0, Intent().also { RemoteInput.addResultsToIntent(action.remoteInputs, it, code) })
        ShadowLooper.idleMainLooper()
        val text = { shadowOf(notifications.allNotifications.single()).contentText }
        repeat(50) { if (text() == app.getString(R.string.pairing_enter)) Thread.sleep(100) }
        assertEquals("Paired. adb will now be enabled automatically.", text())
        assertTrue(started())
    }
}
