/*
 * Bridges calls from a Capacitor JavaScript layer to the native AuthConnect API. Each plugin
 * method reads its arguments from the PluginCall and, where needed, turns JS objects into native
 * config, provider or auth-result values. It then calls AuthConnect and either resolves with a
 * JSObject or rejects with the exception's localized message. The shared state is AuthConnect's
 * initialization: setup must run first, because every auth method from getConfig onward throws
 * NotSetup until isAuthInitialized() is true. fetchManifest, getPKCEKey and getRandomString skip
 * that check, and login and refreshSession block the calling thread on a suspend call.
 */
package io.ionic.authconnect

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import io.ionic.authconnect.android.AuthConnect
import io.ionic.authconnect.android.TokenType
import io.ionic.authconnect.android.fetchManifest
import io.ionic.authconnect.android.getRandomString

import kotlinx.coroutines.runBlocking

@CapacitorPlugin(name = "AuthConnect")
class AuthConnectPlugin: Plugin() {

  @PluginMethod
  fun fetchManifest(call: PluginCall) {
    try {
      // A missing or null discoveryUrl throws through the elvis, so the catch rejects with
      // "discoveryUrl is missing".
      val discoveryUrl = call.getString("discoveryUrl") ?: throw AuthConnectPluginErrors.InvalidArguments(
        "discoveryUrl is missing")

      // This call has two arguments, so it resolves to the imported top-level fetchManifest rather
      // than this single-PluginCall member; any failure it raises becomes a rejection.
      call.resolve(JSObject.fromJSONObject(fetchManifest(discoveryUrl, AuthConnect.logger)))
    } catch (ex: Exception) {
      call.reject(ex.localizedMessage)
    }
  }

  @PluginMethod
  fun getPKCEKey(call: PluginCall) {
    try {
      call.resolve(getPKCEKeyAsJSObject())
    } catch (ex: Exception) {
      call.reject(ex.localizedMessage)
    }
  }

  @PluginMethod
  fun getRandomString(call: PluginCall) {
    try {
      // getInt yields null when the key is absent, which rejects with "length is missing" before
      // any random string is generated.
      val length = call.getInt("length") ?: throw AuthConnectPluginErrors.InvalidArguments(
        "length is missing")
      // As in fetchManifest, the Int argument selects the imported getRandomString, not this
      // plugin method.
      val random = getRandomString(length)
      val result = JSObject().apply {
        put("random", random)
      }
      call.resolve(result)
    } catch (ex: Exception) {
      call.reject(ex.localizedMessage)
    }
  }

  // Auth related methods
  @PluginMethod
  fun getConfig(call: PluginCall) {
    try {
      // Reading the config before setup has run is reported as NotSetup rather than reaching
      // AuthConnect.getConfig.
      if (!AuthConnect.isAuthInitialized()) {
        throw AuthConnectPluginErrors.NotSetup
      }
      val config = AuthConnect.getConfig()
      // Platform is assigned on the returned config before it is serialized, so the resolved
      // object always reports "capacitor".
      config.platform = "capacitor"
      call.resolve(JSObject.fromJSONObject(config.toJSONObject()))
    } catch (ex: Exception) {
      call.reject(ex.localizedMessage)
    }
  }

  @PluginMethod
  fun setup(call: PluginCall) {
    try {
      val configData = call.getObject("config")
      val config = createConfigFromJSObject(configData)
      // Assigned after parsing, so any platform value sent from JS is overwritten before
      // AuthConnect.init stores the config.
      config.platform = "capacitor"
      AuthConnect.init(config)
      call.resolve()
    } catch (ex: Exception) {
      call.reject(ex.localizedMessage)
    }
  }

  @PluginMethod
  fun login(call: PluginCall) {
    try {
      if (!AuthConnect.isAuthInitialized()) {
        throw AuthConnectPluginErrors.NotSetup
      }
      val providerData = call.getObject("provider")
      val provider = createProviderFromJSObject(providerData)
      val tokenProviderData = call.getObject("tokenProvider")
      // The token provider is parsed with the same converter as the main provider and is passed to
      // login as a separate argument.
      val tokenProvider = createProviderFromJSObject(tokenProviderData)

      // runBlocking holds the plugin thread until the suspend login finishes; an exception thrown
      // inside it propagates out to the catch and becomes a rejection.
      runBlocking {
        val authResult = AuthConnect.login(context, provider, tokenProvider)
        call.resolve(JSObject.fromJSONObject(authResult.toJSONObject()))
      }

    } catch (ex: Exception) {
      call.reject(ex.localizedMessage)
    }
  }

  @PluginMethod
  fun logout(call: PluginCall) {
    try {
      if (!AuthConnect.isAuthInitialized()) {
        throw AuthConnectPluginErrors.NotSetup
      }
      val authResultData = call.getObject("auth")
      val authResult = getAuthResultFromJSObject(authResultData)

      // Resolves with no payload once logout returns.
      AuthConnect.logout(context, authResult)

      call.resolve()

    } catch (ex: Exception) {
      call.reject(ex.localizedMessage)
    }
  }

  @PluginMethod
  fun getToken(call: PluginCall) {
    try {
      if (!AuthConnect.isAuthInitialized()) {
        throw AuthConnectPluginErrors.NotSetup
      }
      val tokenTypeS = call.getString("tokenType") ?: throw AuthConnectPluginErrors.InvalidArguments("Token type is missing")
      // Matching uppercases the input and compares it with the enum constant names, so the JS side
      // may pass any letter case; an unknown name rejects with "Invalid token type".
      val tokenType = TokenType.values().find { it.name == tokenTypeS.uppercase() } ?: throw AuthConnectPluginErrors.InvalidArguments("Invalid token type")
      val authResultData = call.getObject("auth")
      val authResult = getAuthResultFromJSObject(authResultData)

      val token = AuthConnect.getToken(tokenType, authResult)

      val result = JSObject().apply {
        put("token", token)
      }
      call.resolve(result)

    } catch (ex: Exception) {
      call.reject(ex.localizedMessage)
    }
  }

  @PluginMethod
  fun decodeToken(call: PluginCall) {
    try {
      if (!AuthConnect.isAuthInitialized()) {
        throw AuthConnectPluginErrors.NotSetup
      }
      val tokenTypeS = call.getString("tokenType") ?: throw AuthConnectPluginErrors.InvalidArguments("Token type is missing")
      // Same case-insensitive token-type lookup as getToken, so both methods accept identical
      // tokenType strings.
      val tokenType = TokenType.values().find { it.name == tokenTypeS.uppercase() } ?: throw AuthConnectPluginErrors.InvalidArguments("Invalid token type")
      val authResultData = call.getObject("auth")
      val authResult = getAuthResultFromJSObject(authResultData)

      val result = AuthConnect.decodeToken(tokenType, authResult)

      // The decoded token comes back as a JSON object and is converted directly into the resolved
      // JSObject.
      call.resolve(JSObject.fromJSONObject(result))

    } catch (ex: Exception) {
      call.reject(ex.localizedMessage)
    }
  }

  @PluginMethod
  fun getAccessTokenExpiration(call: PluginCall) {
    try {
      if (!AuthConnect.isAuthInitialized()) {
        throw AuthConnectPluginErrors.NotSetup
      }
      val authResultData = call.getObject("auth")
      val authResult = getAuthResultFromJSObject(authResultData)

      val expiration = AuthConnect.getAccessTokenExpiration(authResult)

      val result = JSObject().apply {
        put("expiration", expiration)
      }

      call.resolve(result)

    } catch (ex: Exception) {
      call.reject(ex.localizedMessage)
    }
  }

  @PluginMethod
  fun isAccessTokenExpired(call: PluginCall) {
    try {
      if (!AuthConnect.isAuthInitialized()) {
        throw AuthConnectPluginErrors.NotSetup
      }
      val authResultData = call.getObject("auth")
      val authResult = getAuthResultFromJSObject(authResultData)

      val expired = AuthConnect.isAccessTokenExpired(authResult)

      val result = JSObject().apply {
        put("expired", expired)
      }

      call.resolve(result)

    } catch (ex: Exception) {
      call.reject(ex.localizedMessage)
    }
  }

  @PluginMethod
  fun isRefreshTokenAvailable(call: PluginCall) {
    // The result is created before the try so the catch can still fill it in. Because of that,
    // this method never rejects: missing setup, bad auth data or any other exception resolves as
    // available false.
    val result = JSObject()
    try {
      if (!AuthConnect.isAuthInitialized()) {
        throw AuthConnectPluginErrors.NotSetup
      }

      val authResultData = call.getObject("auth")
      val authResult = getAuthResultFromJSObject(authResultData)

      val available = AuthConnect.isRefreshTokenAvailable(authResult)
      result.put("available", available)
    } catch (ex: Exception) {
      result.put("available", false)
    }

    call.resolve(result)
  }

  @PluginMethod
  fun isAccessTokenAvailable(call: PluginCall) {
    // Mirrors isRefreshTokenAvailable: every failure resolves with available false instead of
    // rejecting.
    val result = JSObject()
    try {
      if (!AuthConnect.isAuthInitialized()) {
        throw AuthConnectPluginErrors.NotSetup
      }

      val authResultData = call.getObject("auth")
      val authResult = getAuthResultFromJSObject(authResultData)

      val available = AuthConnect.isAccessTokenAvailable(authResult)
      result.put("available", available)
    } catch (ex: Exception) {
      result.put("available", false)
    }

    call.resolve(result)
  }

  @PluginMethod
  fun refreshSession(call: PluginCall) {
    try {
      if (!AuthConnect.isAuthInitialized()) {
        throw AuthConnectPluginErrors.NotSetup
      }
      val authResultData = call.getObject("auth")
      val authResult = getAuthResultFromJSObject(authResultData)

      // Blocks until the suspend refresh completes and resolves from inside the block; any error,
      // including a failed refresh, reaches the catch and rejects.
      runBlocking {
        val refreshedAuthResult = AuthConnect.refreshSession(authResult)
        call.resolve(JSObject.fromJSONObject(refreshedAuthResult.toJSONObject()))
      }

    } catch (ex: Exception) {
        call.reject(ex.localizedMessage)
    }
  }

  @PluginMethod
  fun expire(call: PluginCall) {
    try {
      if (!AuthConnect.isAuthInitialized()) {
        throw AuthConnectPluginErrors.NotSetup
      }
      val authResultData = call.getObject("auth")
      val authResult = getAuthResultFromJSObject(authResultData)

      // The resolved value is whatever expireSession returns, serialized, so the JS side should
      // keep this returned object rather than the one it sent.
      val updatedAuthResult = AuthConnect.expireSession(authResult)

      call.resolve(JSObject.fromJSONObject(updatedAuthResult.toJSONObject()))

    } catch (ex: Exception) {
      call.reject(ex.localizedMessage)
    }
  }
}
