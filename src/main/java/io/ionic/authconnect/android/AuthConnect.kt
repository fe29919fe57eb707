/*
 * Runs a browser-based authorization-code sign-in and keeps the resulting tokens. login opens the
 * provider page, AuthRedirectActivity sends the redirect Uri into the redirects channel,
 * openAndWait takes it, and requestTokens posts the code to the token endpoint. Each AuthResult
 * keeps both providers so that refresh and logout can reuse them. The AuthConnect object holds one
 * config for the whole process, and init must run before getConfig.
 */
package io.ionic.authconnect.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom

enum class TokenType { ACCESS, ID, REFRESH }

class Logger(private val tag: String) {
  fun debug(message: String) {
    Log.d(tag, message)
  }
}

/** The app's auth settings as the web layer gave them. */
class AuthConfig(private val values: JSONObject, var platform: String) {
  /**
   * The string round trip copies values, so putting platform never changes the stored object, and
   * platform overrides any platform key inside values.
   */
  fun toJSONObject(): JSONObject = JSONObject(values.toString()).put("platform", platform)
}

/** A page to open (url, logoutUrl) or an endpoint to post to (url with its form params). */
class Provider(val url: String, val logoutUrl: String?, val params: Map<String, String>) {
  /**
   * putOpt leaves out a null logoutUrl, which createProviderFromJSObject reads back as null again.
   */
  fun toJSONObject(): JSONObject = JSONObject()
    .put("url", url)
    .putOpt("logoutUrl", logoutUrl)
    .put("params", JSONObject(params))
}

class AuthResult(
  val accessToken: String?,
  val idToken: String?,
  val refreshToken: String?,
  val expiresIn: Long?,
  val receivedAt: Long,
  val provider: Provider,
  val tokenProvider: Provider
) {
  /**
   * The keys match what getAuthResultFromJSObject reads, so a result round-trips; null tokens and
   * a null expiresIn are left out.
   */
  fun toJSONObject(): JSONObject = JSONObject()
    .putOpt("accessToken", accessToken)
    .putOpt("idToken", idToken)
    .putOpt("refreshToken", refreshToken)
    .putOpt("expiresIn", expiresIn)
    .put("receivedAt", receivedAt)
    .put("provider", provider.toJSONObject())
    .put("tokenProvider", tokenProvider.toJSONObject())
}

private const val CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
private val random = SecureRandom()

/**
 * Each character is drawn with SecureRandom from the 62 in CHARACTERS; a length of 0 or less gives
 * an empty string.
 */
fun getRandomString(length: Int): String =
  (1..length).map { CHARACTERS[random.nextInt(CHARACTERS.length)] }.joinToString("")

fun fetchManifest(url: String, logger: Logger): JSONObject {
  logger.debug("Fetching manifest $url")
  val connection = URL(url).openConnection() as HttpURLConnection
  return JSONObject(read(connection))
}

private fun read(connection: HttpURLConnection): String {
  // Reading responseCode sends the request. A 2xx body comes from inputStream and any other from
  // errorStream, which may be null and then reads as empty; for example, a 404 throws "HTTP 404
  // from <url>: " followed by the error body.
  val ok = connection.responseCode in 200..299
  val body = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText() ?: ""
  if (!ok) {
    throw Exception("HTTP ${connection.responseCode} from ${connection.url}: $body")
  }
  return body
}

object AuthConnect {
  val logger = Logger("AuthConnect")
  private var config: AuthConfig? = null

  /** Redirects back to the app, handed on by AuthRedirectActivity. */
  internal val redirects = Channel<Uri>(Channel.UNLIMITED)

  fun init(config: AuthConfig) {
    this.config = config
  }

  fun isAuthInitialized(): Boolean = config != null

  /**
   * Throws NullPointerException until init has run; isAuthInitialized tells the two states apart.
   */
  fun getConfig(): AuthConfig = config!!

  suspend fun login(context: Context, provider: Provider, tokenProvider: Provider): AuthResult {
    val redirect = openAndWait(context, provider.url)
    redirect.getQueryParameter("error")?.let {
      // trim drops the trailing space when the redirect has no error_description.
      throw Exception("Login failed: $it ${redirect.getQueryParameter("error_description") ?: ""}".trim())
    }
    val code = redirect.getQueryParameter("code") ?: throw Exception("Login failed: no code in $redirect")
    // Adding code to the token provider's params replaces any code key already there. refreshToken
    // is null here, so the new result has a refresh token only if the server returns one.
    return requestTokens(provider, tokenProvider, tokenProvider.params + ("code" to code), null)
  }

  suspend fun refreshSession(authResult: AuthResult): AuthResult {
    val refreshToken = authResult.refreshToken ?: throw Exception("No refresh token available")
    // Only client_id is carried over from the token provider's params. The old refresh token is
    // passed on so that it is kept when the response has none.
    val params = mutableMapOf("grant_type" to "refresh_token", "refresh_token" to refreshToken)
    authResult.tokenProvider.params["client_id"]?.let { params["client_id"] = it }
    return requestTokens(authResult.provider, authResult.tokenProvider, params, refreshToken)
  }

  fun logout(context: Context, authResult: AuthResult) {
    val logoutUrl = authResult.provider.logoutUrl ?: throw Exception("No logout url")
    // Blocks the calling thread until the browser redirects back; the returned Uri is not read.
    runBlocking { openAndWait(context, logoutUrl) }
  }

  fun getToken(tokenType: TokenType, authResult: AuthResult): String? = when (tokenType) {
    TokenType.ACCESS -> authResult.accessToken
    TokenType.ID -> authResult.idToken
    TokenType.REFRESH -> authResult.refreshToken
  }

  fun decodeToken(tokenType: TokenType, authResult: AuthResult): JSONObject {
    val token = getToken(tokenType, authResult) ?: throw Exception("No ${tokenType.name.lowercase()} token")
    val parts = token.split(".")
    if (parts.size < 2) {
      throw Exception("Not a JWT")
    }
    // Only the second dot-separated segment is decoded: for a.b.c it parses b as JSON.
    val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    return JSONObject(String(payload, Charsets.UTF_8))
  }

  fun getAccessTokenExpiration(authResult: AuthResult): Long? =
    authResult.expiresIn?.let { authResult.receivedAt + it * 1000 }

  fun isAccessTokenExpired(authResult: AuthResult): Boolean =
    getAccessTokenExpiration(authResult)?.let { it <= System.currentTimeMillis() } ?: false

  fun isRefreshTokenAvailable(authResult: AuthResult): Boolean = !authResult.refreshToken.isNullOrEmpty()

  fun isAccessTokenAvailable(authResult: AuthResult): Boolean = !authResult.accessToken.isNullOrEmpty()

  /**
   * Returns a copy with expiresIn 0, so its expiration equals receivedAt, which has already
   * passed, and isAccessTokenExpired answers true; the given result is left unchanged.
   */
  fun expireSession(authResult: AuthResult): AuthResult = AuthResult(
    authResult.accessToken, authResult.idToken, authResult.refreshToken, 0,
    authResult.receivedAt, authResult.provider, authResult.tokenProvider
  )

  /** Opens url in the browser and waits until the browser comes back to the app. */
  private suspend fun openAndWait(context: Context, url: String): Uri {
    while (redirects.tryReceive().isSuccess) {
      // a redirect left from an earlier page is not this page's answer
    }
    // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the browser.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    // Suspends with no time limit until AuthRedirectActivity sends the next redirect.
    return redirects.receive()
  }

  private suspend fun requestTokens(
    provider: Provider, tokenProvider: Provider, params: Map<String, String>, refreshToken: String?
  ): AuthResult = withContext(Dispatchers.IO) {
    // The whole exchange runs on Dispatchers.IO, so the network call stays off the caller's
    // thread.
    val connection = URL(tokenProvider.url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    connection.setRequestProperty("Accept", "application/json")
    // Keys and values are form-encoded in UTF-8, so a key x with the value "a b" becomes x=a+b.
    val form = params.entries.joinToString("&") {
      URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
    }
    connection.outputStream.use { it.write(form.toByteArray()) }
    val tokens = JSONObject(read(connection))
    // The response uses snake_case keys. A missing refresh_token falls back to the one passed in,
    // and receivedAt is set to the current time for the expiry math.
    AuthResult(
      tokens.optString("access_token").ifEmpty { null },
      tokens.optString("id_token").ifEmpty { null },
      tokens.optString("refresh_token").ifEmpty { refreshToken },
      if (tokens.has("expires_in")) tokens.getLong("expires_in") else null,
      System.currentTimeMillis(),
      provider,
      tokenProvider
    )
  }
}
