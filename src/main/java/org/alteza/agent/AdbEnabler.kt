package org.alteza.agent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.provider.Settings

object AdbEnabler {
    private const val PAIRING_TYPE = "_adb-tls-pairing._tcp"

    fun discoverPairing(context: Context) {
        val nsd = context.getSystemService(NsdManager::class.java)
        val resolver = object : NsdManager.ResolveListener {
            override fun onServiceResolved(service: NsdServiceInfo) =
                PairingReceiver.showCodePrompt(context, service.host.hostAddress!!, service.port)

            override fun onResolveFailed(service: NsdServiceInfo, errorCode: Int) {}
        }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(service: NsdServiceInfo) {
                nsd.stopServiceDiscovery(this)
                nsd.resolveService(service, resolver)
            }

            override fun onServiceLost(service: NsdServiceInfo) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        nsd.discoverServices(PAIRING_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    // Null once granted, else what failed: pm prints nothing on success.
    fun grantSecureSettings(context: Context): String? = try {
        AdbClient(context).use {
            it.shell("pm grant ${context.packageName} ${Manifest.permission.WRITE_SECURE_SETTINGS}")
        }.trim().ifEmpty { null }
    } catch (e: Exception) {
        e.toString()
    }

    fun enableAdb(context: Context) {
        if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) !=
            PackageManager.PERMISSION_GRANTED) return
        for (name in listOf(Settings.Global.ADB_ENABLED, "adb_wifi_enabled")) {
            Settings.Global.putInt(context.contentResolver, name, 1)
        }
    }
}
