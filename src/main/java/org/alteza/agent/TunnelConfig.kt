package org.alteza.agent

data class TunnelConfig(
    val host: String,
    val port: Int,
    val user: String,
    val hostKey: String,
    val remotePort: Int,
)
