/*
 * Passes the intent's data Uri to AuthConnect.redirects without waiting and finishes at once; an
 * intent without data is dropped.
 */
package io.ionic.authconnect.android

import android.app.Activity
import android.os.Bundle

/** Receives the browser's redirect to the app's scheme and hands it to the waiting login or logout. */
class AuthRedirectActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    intent.data?.let { AuthConnect.redirects.trySend(it) }
    finish()
  }
}
