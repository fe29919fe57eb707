package com.lanvaria.IdentityVault;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.arch.core.util.Function;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge for the vault. Each JavaScript action parses a config from args[0], calls
 * VaultManager, and answers on the action's CallbackContext. Results are OK with a string or no
 * payload, or ERROR with a JSON error object.
 */
public class VaultPlugin extends CordovaPlugin {

    /**
     * Matched in onActivityResult to tell the biometric prompt's result apart from other activity
     * results delivered to this plugin.
     */
    private static final int REQUEST_CODE_BIOMETRIC = 65500;
    /**
     * Last config parsed by any action; used on resume. It stays null until the first successful
     * parse.
     */
    private IdentityVaultConfig currentConfig;
    private CallbackContext biometricCallbackContext;
    /**
     * One error callback per vault key. A later onError for the same key replaces the earlier one.
     */
    private final HashMap<String, CallbackContext> errorCallbacks = new HashMap<>();
    private final VaultManager vaultManager = new VaultManager();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        try {
            // Nothing to pass to the manager until some action has supplied a config.
            if (this.currentConfig != null) {
                vaultManager.vaultManagerAppResumed(this.currentConfig);
            }
        } catch (VaultError error) {
            IVLogger.log("Error occurred in app resume - " + error.getLocalizedMessage(), IVLogType.ERROR);
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Runs on every pause, whether or not a config has been stored.
        vaultManager.vaultManagerAppEnteredBackground();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        switch (action) {
            case "setup":
                this.setup(args, callbackContext);
                break;
            case "getVaultConfig":
                this.getVaultConfig(args, callbackContext);
                break;
            case "updateConfig":
                this.updateConfig(args, callbackContext);
                break;
            case "onConfigChanged":
                this.onConfigChanged(args, callbackContext);
                break;
            case "onLock":
                this.onLock(args, callbackContext);
                break;
            case "onUnlock":
                this.onUnlock(args, callbackContext);
                break;
            case "onError":
                this.onError(args, callbackContext);
                break;
            case "clear":
                this.clear(args, callbackContext);
                break;
            case "exportVault":
                this.exportVault(args, callbackContext);
                break;
            case "importVault":
                this.importVault(args, callbackContext);
                break;
            case "getKeys":
                this.getKeys(args, callbackContext);
                break;
            case "getValue":
                this.getValue(args, callbackContext);
                break;
            case "isEmpty":
                this.isEmpty(args, callbackContext);
                break;
            case "isLocked":
                this.isLocked(args, callbackContext);
                break;
            case "lock":
                this.lock(args, callbackContext);
                break;
            case "removeValue":
                this.removeValue(args, callbackContext);
                break;
            case "setCustomPasscode":
                this.setCustomPasscode(args, callbackContext);
                break;
            case "setValue":
                this.setValue(args, callbackContext);
                break;
            case "unlock":
                this.unlock(args, callbackContext);
                break;
            case "IVLoggerInit":
                this.loggerInit(callbackContext);
                break;
            case "IVLoggerSetLoggingLevel":
                try {
                    // No result is sent to the callback on this path, whether the level was set or
                    // not.
                    IVLogger.setLoggingLevel(args.getInt(0));
                } catch (Exception e) {
                    IVLogger.log(e.getLocalizedMessage(), IVLogType.DEBUG);
                }
                break;
            case "requestBiometricPrompt":
                this.requestBiometricPrompt(args, callbackContext);
                break;
            case "appResumed":
                this.appResumedFromCordovaAction(args, callbackContext);
                break;
            case "doesVaultExist":
                this.doesVaultExists(args, callbackContext);
                break;
            default:
                sendErrorResult(callbackContext, new VaultError("Method not found: " + action));
        }
        // Always true, so Cordova never treats an action as unknown; unknown actions are answered
        // through the error callback instead.
        return true;
    }

    /**
     * Stores the latest config passed from JavaScript so it is available when the app resumes.
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Method used with no return value
     */
    void appResumedFromCordovaAction(JSONArray args, CallbackContext callbackContext) {
        try {
            // Only parses the config so it is stored for onResume. On success no result is sent.
            getConfig(args);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Clears the vault's values
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Method used with no return value
     */
    void clear(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            vaultManager.clear(config);
            sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns true/false
     * @deprecated
     * Check if the stored vault exists. If a vault exists, we will return true. If a vault doesn't exist, we will return false
     */
    @Deprecated
    void doesVaultExists(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            boolean doesVaultExist = vaultManager.doesVaultExist(config);
            // Booleans cross the bridge as the strings "true" and "false".
            sendResult(callbackContext, doesVaultExist ? "true" : "false");
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Exports the contents of the vault.
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns a String with the exported vault data.
     */
    void exportVault(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            String encryptedValue = vaultManager.exportVault(config);
            sendResult(callbackContext, encryptedValue);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Imports the given JSON string into the vault
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns nothing
     */
    void importVault(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            // Position 0 always holds the config; further arguments start at index 1.
            String json = getPositionalArg(args, 1, "json");
            vaultManager.importVault(config, json);
            sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Returns a boolean based on if the phone vault is empty at time of call
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns a boolean on successful call for empty vault
     */
    void isEmpty(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            boolean isEmpty = vaultManager.isEmpty(config);
            sendResult(callbackContext, isEmpty ? "true" : "false");
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Returns a boolean based on if the phone vault is locked at time of call
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns a boolean on successful call for locked vault
     */
    void isLocked(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            boolean isLocked = vaultManager.isLocked(config);
            sendResult(callbackContext, isLocked ? "true" : "false");
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Returns the keys in the key-value storage vault
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns the keys as a string
     */
    void getKeys(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            String keys = vaultManager.getKeys(config);
            sendResult(callbackContext, keys);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Gets a value from the encrypted vault store
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns the value from the vault
     */
    void getValue(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            String key = getPositionalArg(args, 1, "key");
            String value = vaultManager.getValue(config, key);
            sendResult(callbackContext, value);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Get the current configuration of the vault
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns the vault configuration
     */
    void getVaultConfig(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            IdentityVaultConfig vaultConfig = vaultManager.getVaultConfig(config);
            sendResult(callbackContext, vaultConfig.toJSONObject().toString());
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Locks the vault
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns nothing
     */
    void lock(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            vaultManager.lock(config);
            sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Shows the biometric prompt activity for the vault. The result is delivered in onActivityResult
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns nothing on success
     */
    void requestBiometricPrompt(JSONArray args, CallbackContext callbackContext) {
        // Stored before the config is parsed, so on a parse failure the field still holds this
        // context even though the error is sent straight back. Only one prompt result can be
        // delivered: a new request replaces the context of any earlier one.
        this.biometricCallbackContext = callbackContext;
        try {
            IdentityVaultConfig vaultConfig = getConfig(args);

            // The activity is started on the UI thread. Only the vault key is passed to it, under
            // the "key" extra.
            cordova.getActivity().runOnUiThread(() -> {
                Intent showBiometricPrompt = new Intent(cordova.getActivity().getApplicationContext(), BiometricPromptActivity.class);
                showBiometricPrompt.putExtra("key", vaultConfig.key);
                cordova.startActivityForResult(this, showBiometricPrompt, VaultPlugin.REQUEST_CODE_BIOMETRIC);
            });

        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Removes a value from the key-value store
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns nothing
     */
    void removeValue(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            String key = getPositionalArg(args, 1, "key");
            vaultManager.removeValue(config, key);
            sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Sets a custom passcode to lock/unlock the vault
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns nothing
     */
    void setCustomPasscode(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            String passcode = getPositionalArg(args, 1, "passcode");
            vaultManager.setCustomPasscode(config, passcode);
            sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Saves a value to the encrypted key-value store
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns nothing
     */
    void setValue(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            String key = getPositionalArg(args, 1, "key");
            // The value is read from position 2, after the key at position 1.
            String value = getPositionalArg(args, 2, "value");
            vaultManager.setValue(config, key, value);
            sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        } catch (ClassCastException e) {
            sendErrorResult(callbackContext, new InvalidArgumentsError("key must be a string"));
        }
    }

    /**
     * Unlocks the vault
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns nothing
     */
    void unlock(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            vaultManager.unlock(config);
            sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Updates the configuration of the vault
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns nothing on success
     */
    void updateConfig(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            vaultManager.updateConfig(config);
            sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Sets up the callback that forwards log messages to JavaScript
     *
     * @param callbackContext Callback for the JavaScript function. Calls the callback with each log call
     */
    void loggerInit(CallbackContext callbackContext) {
        IVLogger
                .setCallbackForLogging(
                        logCallbackArgs -> {
                            String message = logCallbackArgs.getMessage();
                            IVLogType logType = logCallbackArgs.getLogType();

                            // Create new variable for set logging level to avoid null pointer exceptions
                            Integer configuredLogLevel = logCallbackArgs.getConfiguredLogLevel();
                            // Falls back to level 1 when no level has been configured.
                            int setLogLevel = configuredLogLevel != null ? configuredLogLevel : 1;

                            // Only log what the user specifies.
                            if (logType.getValue() > setLogLevel) {
                                return null;
                            }

                            try {
                                JSONObject jsonResponse = new JSONObject();
                                jsonResponse.put("message", message);
                                jsonResponse.put("logType", logType.toString().toLowerCase());

                                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonResponse.toString());
                                // Kept open so every log message goes to the same JavaScript
                                // callback.
                                result.setKeepCallback(true);
                                callbackContext.sendPluginResult(result);
                            }
                            catch (Exception e) {
                                Log.e("IVLogger", e.getLocalizedMessage());
                            }

                            return null;
                        });
    }

    /**
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Calls the callback with each config change. The config object is JSON-stringified.
     */
    void onConfigChanged(JSONArray args, CallbackContext callbackContext) {
        // This action reads no config from the args, so it neither validates a config nor updates
        // currentConfig.
        Function<IdentityVaultConfig, Void> callbackFunction = config -> {
            try {
                sendResult(callbackContext, config.toJSONObject().toString(), true);
            } catch (VaultError error) {
                sendErrorResult(callbackContext, error);
            }
            return null;
        };

        vaultManager.onConfigChanged(callbackFunction);
    }

    /**
     * Vault's onLock callback. Triggered when the vault has locked.
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns a boolean, if the vault was locked due to the configured timeout
     */
    void onLock(JSONArray args, CallbackContext callbackContext) {
        Function<Boolean, Void> callbackFunction = timeout -> {
            try {
                JSONObject result = new JSONObject();
                result.put("timeout", timeout);
                // Kept open so each lock event reaches the same callback. The timeout flag tells
                // whether the lock came from the configured timeout.
                sendResult(callbackContext, result.toString(), true);
            } catch (JSONException e) {
                sendErrorResult(callbackContext, new VaultError("VaultPlugin.onLock, " + e));
            }
            return null;
        };

        try {
            IdentityVaultConfig config = getConfig(args);
            vaultManager.onLock(config, callbackFunction);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Vault's onUnlock callback. Triggered when the vault has unlocked.
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. No arguments
     */
    void onUnlock(JSONArray args, CallbackContext callbackContext) {
        Function<Void, Void> callbackFunction = v -> {
            // Kept open so each unlock event reaches the same callback, with no payload.
            sendEmptyResult(callbackContext, true);
            return null;
        };

        try {
            IdentityVaultConfig config = getConfig(args);
            vaultManager.onUnlock(config, callbackFunction);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * Vault's onError callback. Triggered when an error occurs in the vault.
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Provides VaultError instance
     */
    void onError(JSONArray args, CallbackContext callbackContext) {
        Function<ErrorCallbackArgs, Void> callbackFunction = errorCallbackArgs -> {
            // Send results across JavaScript bridge
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, errorCallbackArgs.error);
            // Kept open so the same JavaScript callback receives every later error for this vault.
            result.setKeepCallback(true);

            CallbackContext errorCallback = this.errorCallbacks.get(errorCallbackArgs.vaultKey);
            if (errorCallback != null) {
                errorCallback.sendPluginResult(result);
            }
            return null;
        };

        try {
            IdentityVaultConfig config = getConfig(args);
            // Registered before handing the function to the manager, so an error raised during or
            // right after registration already finds its callback.
            errorCallbacks.put(config.key, callbackContext);

            vaultManager.onError(config, callbackFunction);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    /**
     * @param requestCode Request code passed into startActivityForResult
     * @param resultCode  The result code returned to onActivityResult by the biometric prompt activity
     * @param intent      An intent object containing any data returned by the biometric prompt activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("IV", "in onActivityResult");
        Log.d("IV", "requestCode: " + requestCode);
        Log.d("IV", "REQUEST_CODE_BIOMETRIC: " + REQUEST_CODE_BIOMETRIC);
        Log.d("IV", "resultCode: " + resultCode);
        Log.d("IV", "Activity.RESULT_OK: " + Activity.RESULT_OK);
        Log.d("IV", "Intent data is null: " + (intent == null));
        // If biometric prompt activity result
        if (requestCode == REQUEST_CODE_BIOMETRIC) {
            // Biometric prompt was successful and didn't throw an exception
            if (resultCode == Activity.RESULT_OK) {
                this.sendEmptyResult(this.biometricCallbackContext);
            }
            // Biometric activity was not successful, check intent for error object to send to web
            else {
                String errorJsonStr = "";
                try {
                    // Parse JSON string containing error object from intent data
                    errorJsonStr = intent.getStringExtra("errorJson");
                    JSONObject errorJson = new JSONObject(errorJsonStr);
                    this.sendErrorResult(biometricCallbackContext, errorJson);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    sendErrorResult(biometricCallbackContext, new VaultError("VaultPlugin.onActivityResult, " + e));
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println(errorJsonStr);
                    sendErrorResult(biometricCallbackContext, new VaultError("VaultPlugin.onActivityResult, " + e));
                }
            }
            // Cleared once the biometric result is handled, success or failure. Results with other
            // request codes leave it untouched.
            this.biometricCallbackContext = null;
        }
    }

    /**
     * Vault Setup
     *
     * @param args            Method call args
     * @param callbackContext Callback for the JavaScript function. Returns nothing
     */
    private void setup(JSONArray args, CallbackContext callbackContext) {
        try {
            IdentityVaultConfig config = getConfig(args);
            vaultManager.setup(config, this.cordova.getActivity());
            sendEmptyResult(callbackContext);
        } catch (VaultError error) {
            sendErrorResult(callbackContext, error);
        }
    }

    private IdentityVaultConfig getConfig(JSONArray args) throws InvalidArgumentsError {
        IdentityVaultConfig config = null;

        try {
            // Turn JSON object passed in from JS bindings into an IdentityVaultConfig object
            JSONObject configJson = args.getJSONObject(0);
            config = new IdentityVaultConfig(configJson);
            // Store latest config
            this.currentConfig = config;
        } catch (JSONException e) {

            String exceptionMessage = e.getLocalizedMessage();
            // org.json reports a missing field as "No value for <name>". It is rewritten to name
            // the property: "No value for key" becomes "Config object is missing the required
            // 'key' property." followed by the docs reference. Any other parse error keeps its own
            // message.
            if (exceptionMessage.contains("No value for ")) {
                String newMessage = String.format("Config object is missing the required '%s' property. [Docs: https://ionic.io/docs/identity-vault/interfaces/identityvaultconfig]", exceptionMessage.replace("No value for ", ""));
                throw new InvalidArgumentsError(newMessage);
            }
            throw new InvalidArgumentsError(exceptionMessage);
        }

        return config;
    }

    /**
     * Catch all for errors encountered in native code. Sends the error back to the correct JavaScript callback
     *
     * @param callbackContext Cordova callback context
     * @param vaultError      The error object to be sent to the JavaScript callback
     */
    private void sendErrorResult(CallbackContext callbackContext, VaultError vaultError) {
        // Every error is logged here. For a mismatched vault the replacement error is logged again
        // by the recursive call.
        IVLogger.log(vaultError.getLocalizedMessage(), IVLogType.ERROR);

        // A MismatchedDeviceSecurityVault is never sent as is. The vault is migrated, the vault's
        // own error handler gets an InvalidatedCredentialsError, and that error is then thrown and
        // caught here so the recursive call below sends it to JavaScript. If migration or lookup
        // throws, that error is sent instead. The recursion ends only when the caught error is not
        // another MismatchedDeviceSecurityVault.
        if (vaultError instanceof MismatchedDeviceSecurityVault) {
            try {
                vaultManager.migrateDeviceSecurityVault(((MismatchedDeviceSecurityVault) vaultError).config);

                VaultBase vault = VaultManager.getVault(((MismatchedDeviceSecurityVault) vaultError).config.key);

                if (vault != null) {
                    vault.handleError(new InvalidatedCredentialsError());
                }

                throw new InvalidatedCredentialsError();
            } catch (VaultError error) {
                sendErrorResult(callbackContext, error);
                return;
            }
        }

        // Handle global error handling
        JSONObject errorJSON = VaultErrors.toJSON(vaultError);
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, errorJSON);
        // The callback is released after an error. For the event callbacks (onLock, onUnlock,
        // onError) a failure while registering therefore ends them too.
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Used for sending JSON error objects from the biometric prompt
     *
     * @param callbackContext Cordova callback context
     * @param errorJson       The error object to be sent to the JavaScript callback
     */
    private void sendErrorResult(CallbackContext callbackContext, JSONObject errorJson) {
        try {
            // Logged only if the object has a "message" string; otherwise the lookup failure is
            // logged at debug level and the object is still sent.
            IVLogger.log(errorJson.getString("message"), IVLogType.ERROR);
        } catch (JSONException e) {
            IVLogger.log(e.getLocalizedMessage(), IVLogType.DEBUG);
        }

        PluginResult result = new PluginResult(PluginResult.Status.ERROR, errorJson);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    private void sendEmptyResult(CallbackContext callbackContext) {
        sendEmptyResult(callbackContext, false);
    }

    private void sendEmptyResult(CallbackContext callbackContext, Boolean keepCallback) {
        // The cast picks the String overload of the PluginResult constructor; a bare null would
        // match several overloads and not compile. The result is OK with no payload.
        PluginResult result = new PluginResult(PluginResult.Status.OK, (String) null);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    private void sendResult(CallbackContext callbackContext, String message) {
        sendResult(callbackContext, message, false);
    }

    private void sendResult(CallbackContext callbackContext, String message, Boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    /**
     * The cast to T is unchecked here, so a wrong JSON type surfaces as a ClassCastException where
     * the result is assigned to a String in the caller. Only setValue catches it.
     */
    private <T> T getPositionalArg(JSONArray args, int position, String paramName) throws InvalidArgumentsError {
        // isNull is true both for an index past the end of the array and for a JSON null, so
        // either case gives "<paramName> missing". An empty string or any non-null value passes.
        if (args.isNull(position)) {
            throw new InvalidArgumentsError(paramName + " missing");
        }
        return (T) args.opt(position);
    }
}
