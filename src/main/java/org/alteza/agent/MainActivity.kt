package org.alteza.agent

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {
    private lateinit var apiUrl: EditText
    private lateinit var enrollToken: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val prefs = Prefs(this)
        apiUrl = findViewById<EditText>(R.id.api_url).apply { setText(prefs.apiUrl) }
        enrollToken = findViewById<EditText>(R.id.enroll_token).apply { setText(prefs.enrollToken) }
        findViewById<Button>(R.id.save).setOnClickListener { save() }
        findViewById<Button>(R.id.pair).setOnClickListener { AdbEnabler.discoverPairing(this) }
        findViewById<Button>(R.id.battery).setOnClickListener {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
        intent.data?.let { showSetupLink(it) }
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.status).text = AgentService.status
    }

    private fun showSetupLink(uri: Uri) {
        val link = SetupLink.parse(uri)
            ?: return Toast.makeText(this, R.string.setup_invalid, Toast.LENGTH_LONG).show()
        AlertDialog.Builder(this)
            .setTitle(R.string.setup_title)
            .setMessage(getString(R.string.setup_message, link.host))
            .setPositiveButton(R.string.setup_connect) { _, _ ->
                apiUrl.setText(link.apiUrl)
                enrollToken.setText(link.token)
                save()
            }
            .show()
    }

    private fun save() {
        val prefs = Prefs(this)
        prefs.setServer(apiUrl.text.toString(), enrollToken.text.toString())
        if (prefs.isConfigured) AgentService.start(this)
    }
}
