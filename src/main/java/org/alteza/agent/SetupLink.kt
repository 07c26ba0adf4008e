package org.alteza.agent

import android.net.Uri
import java.net.IDN

/** A one-tap setup payload from a alteza://enroll?... link. */
data class SetupLink(
    val apiUrl: String,
    val token: String,
    val host: String,
) {
    companion object {
        private const val MAX_TOKEN_LENGTH = 256

        fun parse(uri: Uri?): SetupLink? {
            if (uri?.scheme != "alteza" || uri.host != "enroll") return null
            val token = uri.getQueryParameter("token")?.trim().orEmpty()
            if (token.isEmpty() || token.length > MAX_TOKEN_LENGTH || token.any {
                    it.isWhitespace() || it.isISOControl()
                }) return null
            val apiUri = Uri.parse(uri.getQueryParameter("url")?.trim().orEmpty())
            // Source is the raw endpoint text and may contain percent-encoding
            // near userinfo; never decode it before rejecting credentials.
            val source = apiUri.encodedAuthority.orEmpty()
            // The setup link must be an unambiguous HTTPS origin. Reject
            // userinfo and extra parts before storing the URL.
            if (apiUri.scheme != "https" || apiUri.host.isNullOrEmpty() ||
                '%' in source || '@' in source || !apiUri.query.isNullOrEmpty() ||
                !apiUri.fragment.isNullOrEmpty()) return null
            val port = if (apiUri.port != -1) ":${apiUri.port}" else ""
            val displayHost = try {
                IDN.toASCII(apiUri.host, IDN.USE_STD3_ASCII_RULES) + port
            } catch (_: IllegalArgumentException) {
                return null
            }
            return SetupLink(apiUri.toString().trimEnd('/'), token, displayHost)
        }
    }
}
