/*
 * Handles any Cordova action by configuring and initializing the TMXProfiling singleton, then
 * starting a profiling run whose outcome goes back to the JavaScript caller. execute ignores the
 * action name and arguments, builds a TMXConfig from the activity's application context, calls
 * init and then profile. profile hands a CompletionNotifier holding the callback context to the
 * singleton, and complete reports either the session ID or an error.
 */
package com.dalsalio.cordova.plugin;

import com.dalsalio.TrustDefender.TMXConfig;
import com.dalsalio.TrustDefender.TMXEndNotifier;
import com.dalsalio.TrustDefender.TMXProfiling;
import com.dalsalio.TrustDefender.TMXProfilingConnections.TMXProfilingConnections;
import com.dalsalio.TrustDefender.TMXProfilingHandle;
import com.dalsalio.TrustDefender.TMXProfilingOptions;

import java.util.Collections;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class TMXProfilingPlugin extends CordovaPlugin {

  /**
   * Returns true for every action, so Cordova never treats one as unknown; the real result arrives
   * later through callbackContext.
   */
  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
    TMXProfilingConnections profilingConnections = new TMXProfilingConnections();
    TMXConfig org = new TMXConfig()
      .setOrgId("YOUR_ORG_ID")
      .setFPServer("https://fp.example/wsv2hdr/rqst")
      .setContext(cordova.getActivity().getApplicationContext())
      .setDisableInitPackageScan(false)
      .setDisableProfilePackageScan(false)
      .setProfilingConnections(profilingConnections);

    // Init runs on every execute call, each time before profile.
    TMXProfiling.getInstance().init(org);

    profile(callbackContext);

    return true;
  }

  /**
   * Call into DalsaLio to profile your application/user.
   */
  void profile(CallbackContext callbackContext) {
    // Sends an empty list of custom attributes.
    TMXProfilingOptions options = new TMXProfilingOptions()
      .setCustomAttributes(Collections.EMPTY_LIST);

    // The caller hears the outcome only through CompletionNotifier's complete callback.
    TMXProfiling.getInstance().profile(options, new CompletionNotifier(callbackContext));
  }

  /**
   * Class to receive notification of profiling having completed
   */
  class CompletionNotifier implements TMXEndNotifier {
    CallbackContext mCallbackContext;

    CompletionNotifier(CallbackContext callbackContext) {
      mCallbackContext = callbackContext;
    }

    @Override
    public void complete(TMXProfilingHandle.Result result) {
      String sessionID = result.getSessionID();
      // An empty session ID is reported as an error rather than as success.
      if (sessionID.isEmpty()) {
        mCallbackContext.error(
          "Unable to get the session ID from DalsaLio. Due to DalsaLio profile arguments");
      } else {
        mCallbackContext.success(sessionID);
      }
    }
  }
}
