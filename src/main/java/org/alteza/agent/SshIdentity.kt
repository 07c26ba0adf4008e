package org.alteza.agent

import android.content.Context
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

// Phone-side SSH credential: a passwordless ECDSA key kept in device storage;
// the private key only passes through JSch in memory before being written.
class SshIdentity(context: Context) {
    private val dir = context.deviceStorage().filesDir
    val privateKeyFile = File(dir, "ssh_key")
    private val publicKeyFile = File(dir, "ssh_key.pub")

    @Throws(JSchException::class, IOException::class)
    fun getPublicKey(): String {
        ensure()
        return publicKeyFile.readText().trim()
    }

    @Synchronized
    @Throws(JSchException::class, IOException::class)
    fun ensure() {
        if (isValid()) return
        val kp = KeyPair.genKeyPair(JSch(), KeyPair.ECDSA, 256)
        try {
            val privateBytes = ByteArrayOutputStream().also { kp.writePrivateKey(it) }
            val publicBytes = ByteArrayOutputStream().also { kp.writePublicKey(it, "alteza-agent") }
            publicKeyFile.delete()
            writeAtomically(privateKeyFile, privateBytes.toByteArray())
            writeAtomically(publicKeyFile, publicBytes.toByteArray())
        } finally {
            kp.dispose()
        }
    }

    private fun isValid(): Boolean = try {
        KeyPair.load(JSch(), privateKeyFile.path).also { it.dispose() }
        publicKeyFile.readText().isNotBlank()
    } catch (_: Exception) { false }
}
