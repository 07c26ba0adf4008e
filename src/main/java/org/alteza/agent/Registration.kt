package org.alteza.agent

data class Registration(
    val deviceToken: String,
    val heartbeatSeconds: Long,
    val tunnel: TunnelConfig,
)
