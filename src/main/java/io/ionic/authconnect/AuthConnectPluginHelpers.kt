/*
 * Turns JSON objects from the web layer into the auth types and makes the PKCE pair for a login.
 * The parsers reject a missing object or provider url with InvalidArguments and turn empty
 * optional strings into null. getAuthResultFromJSObject builds both of its providers through
 * createProviderFromJSObject, so a stored result must carry both to be read back.
 */
package io.ionic.authconnect

import android.util.Base64
import com.getcapacitor.JSObject
import io.ionic.authconnect.android.AuthConfig
import io.ionic.authconnect.android.AuthResult
import io.ionic.authconnect.android.Provider
import io.ionic.authconnect.android.getRandomString
import org.json.JSONObject
import java.security.MessageDigest

/**
 * InvalidArguments carries its own message for each missing argument, while NotSetup is one shared
 * instance with a fixed message.
 */
sealed class AuthConnectPluginErrors(message: String) : Exception(message) {
  class InvalidArguments(message: String) : AuthConnectPluginErrors(message)
  object NotSetup : AuthConnectPluginErrors("AuthConnect is not setup. Call setup first.")
}

/** A PKCE pair: the challenge is the unpadded base64url SHA-256 of the verifier. */
fun getPKCEKeyAsJSObject(): JSObject {
  // The verifier is 64 characters from a 62-letter alphabet, and its 32-byte SHA-256 digest
  // encodes to a 43-character challenge.
  val verifier = getRandomString(64)
  val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
  val challenge = Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
  return JSObject().apply {
    put("verifier", verifier)
    put("challenge", challenge)
  }
}

fun createConfigFromJSObject(data: JSObject?): AuthConfig {
  data ?: throw AuthConnectPluginErrors.InvalidArguments("config is missing")
  return AuthConfig(data, data.optString("platform"))
}

fun createProviderFromJSObject(data: JSONObject?): Provider {
  data ?: throw AuthConnectPluginErrors.InvalidArguments("provider is missing")
  // optString gives an empty string for an absent url, so an absent url and an empty one both
  // throw.
  val url = data.optString("url").ifEmpty { throw AuthConnectPluginErrors.InvalidArguments("provider url is missing") }
  val params = data.optJSONObject("params")
  return Provider(
    url,
    data.optString("logoutUrl").ifEmpty { null },
    params?.keys()?.asSequence()?.associateWith { params.getString(it) } ?: emptyMap()
  )
}

fun getAuthResultFromJSObject(data: JSObject?): AuthResult {
  data ?: throw AuthConnectPluginErrors.InvalidArguments("auth is missing")
  // expiresIn stays null when its key is absent, while receivedAt falls back to 0 through optLong.
  return AuthResult(
    data.optString("accessToken").ifEmpty { null },
    data.optString("idToken").ifEmpty { null },
    data.optString("refreshToken").ifEmpty { null },
    if (data.has("expiresIn")) data.getLong("expiresIn") else null,
    data.optLong("receivedAt"),
    createProviderFromJSObject(data.optJSONObject("provider")),
    createProviderFromJSObject(data.optJSONObject("tokenProvider"))
  )
}
