/*
 * Drives MainActivity under Robolectric as a phone would. Messages enter the bridge through its
 * private handler, device words play the picker, fingerprint sensor, rotation and app switching,
 * and system() carries started activities onward. Every call ends in settle, which idles the main
 * looper, lets system() act on started intents, and returns only the scripts recorded since the
 * last settle. The script list and both servers are static, so they outlive any one host and any
 * restart, while the read index belongs to each host.
 */
package com.quarenia.quarenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.lanvaria.IdentityVault.BiometricPromptActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStoreStandIn;
import stubs.FingerprintStandIn;
import stubs.ProfilingServer;
import stubs.SignInServer;

/**
 * Runs the app under Robolectric and plays its web layer and device: {@link #post} hands a bridge
 * message to the app as the page would, {@link #device} plays the system's side, and every
 * JavaScript the app hands to the WebView is collected in {@link #scripts}.
 */
public class AppHost {
    /** Every script evaluated in any WebView, in order. */
    public static final List<String> scripts = new ArrayList<>();

    /** Records each evaluateJavascript call; Robolectric's WebView keeps only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Appends under the same lock that count, answered and settle take when they read the
            // list.
            synchronized (scripts) {
                scripts.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    /** The stand-in sign-in service, for the whole run. */
    public static final SignInServer signIn = startSignIn();
    /** The stand-in profiling server, up from the start. */
    public static final ProfilingServer profiler = new ProfilingServer("target/fp/server.p12");

    static {
        // Started once when the class loads; the device words "profiler down" and "profiler up"
        // stop and start it later.
        profiler.start();
    }

    public ActivityController<MainActivity> controller;
    /** The biometric prompt activity while it shows, and the request that started it. */
    private ActivityController<BiometricPromptActivity> prompt;
    private Intent promptRequest;
    /**
     * Index in scripts of the first script that this host has not yet returned from settle.
     */
    private int read;

    public AppHost() {
        // The device: secure key hardware and a keystore, as on a phone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE, true);
        AndroidKeyStoreStandIn.install();
        start();
    }

    /** Starts MainActivity, as the launcher does. */
    public void start() {
        // The WebView package is registered before setup, so it is in place when the activity
        // builds its WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup runs create, start, postCreate, resume and visible in that order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /** Ends the activity, as when the app is closed, and starts it again. */
    public void restart() {
        // The old activity is torn down fully, but scripts and read survive, so the next settle
        // returns only what the new activity sends.
        controller.pause().stop().destroy();
        start();
    }

    public Bridge bridge() {
        return controller.get().getBridge();
    }

    /** Posts one bridge message as the web layer does, then waits for the answers. */
    public List<String> post(String message) {
        String callbackId;
        try {
            // The callbackId lets settle wait for this call's own answer.
            callbackId = new JSONObject(message).optString("callbackId");
            // Bridge's private msgHandler is read by reflection, and its postMessage(String) is
            // invoked with the raw text.
            Field handler = Bridge.class.getDeclaredField("msgHandler");
            handler.setAccessible(true);
            Object messageHandler = handler.get(bridge());
            messageHandler.getClass().getMethod("postMessage", String.class).invoke(messageHandler, message);
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return settle(callbackId);
    }

    /** Calls a Capacitor plugin method as the web layer does; options is a JSON object. */
    public String call(String callbackId, String plugin, String method, String options) {
        // options is pasted in unquoted, so it must already be JSON object text; callbackId,
        // plugin and method are not escaped.
        return String.join("\n", post("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}"));
    }

    /** Calls a Cordova plugin action as the web layer does; args is a JSON array. */
    public String exec(String callbackId, String service, String action, String args) {
        // actionArgs travels as a JSON string that holds the array, so JSONObject.quote turns [1]
        // into "[1]".
        return String.join("\n", post("{\"type\":\"cordova\",\"callbackId\":\"" + callbackId + "\",\"service\":\"" + service
                + "\",\"action\":\"" + action + "\",\"actionArgs\":" + JSONObject.quote(args) + "}"));
    }

    /**
     * Plays the device for one plain-word line; answers false for a line that is no device word.
     * Call {@link #settle} after it.
     * picker URI|cancel: the system photo picker answers. finger pass|fail CODE: the fingerprint
     * sensor answers the biometric prompt (CODE a BiometricPrompt error: 5, 10 or 13 cancel, 7
     * lockout, 9 permanent lockout). finger enroll: a new fingerprint is enrolled. rotate: the
     * device turns while the biometric prompt shows, and its activity is made anew. background MS: the app goes to the background for MS
     * milliseconds and comes back. restart: the app is closed and started again. profiler down|up:
     * the stand-in profiling server stops or starts.
     */
    public boolean device(String line) {
        // Splits on runs of whitespace; a word that a case needs but the line lacks throws
        // ArrayIndexOutOfBoundsException.
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "picker":
                ShadowActivity shadow = shadowOf(controller.get());
                // The picker was started for a result on MainActivity, and its record is taken
                // from that activity's queue.
                ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
                if (pick == null) {
                    throw new IllegalStateException("no picker is open");
                }
                Intent answer = words[1].equals("cancel") ? null : new Intent().setData(Uri.parse(words[1]));
                // The same start also sits in the application's queue. Removing it keeps system(),
                // which looks only at the head, from stalling behind it.
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // A cancel comes back as RESULT_CANCELED with no data, and a URI comes back as
                // RESULT_OK with that URI as its data.
                shadow.receiveResult(pick.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
                break;
            case "finger":
                if (words[1].equals("pass")) {
                    FingerprintStandIn.pass();
                } else if (words[1].equals("enroll")) {
                    AndroidKeyStoreStandIn.enroll();
                } else {
                    FingerprintStandIn.fail(Integer.parseInt(words[2]));
                }
                break;
            case "rotate":
                if (prompt == null) {
                    throw new IllegalStateException("no biometric prompt is open");
                }
                // recreate destroys and rebuilds the prompt activity with its saved state, as a
                // configuration change does.
                prompt.recreate();
                break;
            case "background":
                controller.pause().stop();
                // idleFor advances the looper's clock, so work posted for the next MS milliseconds
                // runs while the app is stopped; restart then resume brings it back through
                // onRestart.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                controller.restart().resume();
                break;
            case "profiler":
                if (words[1].equals("up")) {
                    profiler.start();
                } else {
                    profiler.stop();
                }
                break;
            case "restart":
                restart();
                break;
            default:
                return false;
        }
        return true;
    }

    /** Runs the main looper until the app is quiet, and answers the scripts that came meanwhile. */
    public List<String> settle() {
        return settle(null);
    }

    /**
     * Like {@link #settle()}, but first waits up to 3 s for a script that answers callbackId, so
     * that work off the main thread (network, profiling) can finish.
     */
    private List<String> settle(String callbackId) {
        long start = System.currentTimeMillis();
        long quietSince = start;
        int seen = count();
        // The loop runs until 150 ms pass without a new script and, given a callbackId, also until
        // that call is answered or 3000 ms have gone. For example, a script at 40 ms pushes the
        // end to at least 190 ms.
        while (System.currentTimeMillis() - quietSince < 150
                || callbackId != null && !answered(callbackId) && System.currentTimeMillis() - start < 3000) {
            shadowOf(Looper.getMainLooper()).idle();
            // system() runs after each idle, so activities started during that idle are handled in
            // the same pass.
            system();
            if (count() != seen) {
                seen = count();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and settling stops early.
                Thread.currentThread().interrupt();
                break;
            }
        }
        synchronized (scripts) {
            // Only unread scripts are returned and read moves past them, so each script is
            // returned once.
            List<String> fresh = new ArrayList<>(scripts.subList(read, scripts.size()));
            read = scripts.size();
            return fresh;
        }
    }

    /**
     * Plays the system for activities the app starts: the biometric prompt activity runs while the
     * app is paused and its result goes back to the app; the browser fetches an http(s) page
     * without following redirects and delivers its Location to the app.
     */
    private void system() {
        // A finishing prompt has its result code and data delivered to MainActivity for the saved
        // request, is torn down, and MainActivity resumes.
        if (prompt != null && prompt.get().isFinishing()) {
            shadowOf(controller.get()).receiveResult(promptRequest, shadowOf(prompt.get()).getResultCode(), shadowOf(prompt.get()).getResultIntent());
            prompt.pause().stop().destroy();
            prompt = null;
            controller.resume();
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(BiometricPromptActivity.class.getName())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The same start is also recorded on MainActivity's for-result queue. Both records are
            // taken so that neither is seen again, and the intent is kept so the result can be
            // paired with it later.
            promptRequest = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
            controller.pause();
            prompt = Robolectric.buildActivity(BiometricPromptActivity.class, promptRequest).setup();
            return;
        }
        if (next == null || !Intent.ACTION_VIEW.equals(next.getAction()) || next.getData() == null
                || !String.valueOf(next.getData().getScheme()).startsWith("http")) {
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            HttpURLConnection page = (HttpURLConnection) new URL(next.getDataString()).openConnection();
            // Redirects are not followed, so the Location header is read as given; getHeaderField
            // sends the request.
            page.setInstanceFollowRedirects(false);
            String location = page.getHeaderField("Location");
            page.disconnect();
            if (location != null) {
                Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
                // The Location intent is resolved against the app's manifest, and the matching
                // activity is built with it. With no Location nothing comes back, and a waiting
                // login keeps waiting.
                ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0);
                Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), back).setup();
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("browser: " + e, e);
        }
    }

    private static SignInServer startSignIn() {
        try {
            // A static field initializer cannot throw IOException, so it is wrapped.
            return new SignInServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean answered(String callbackId) {
        synchronized (scripts) {
            return scripts.subList(read, scripts.size()).stream()
                    .anyMatch(script -> script.contains("'" + callbackId + "'") || script.contains("\"callbackId\":\"" + callbackId + "\""));
        }
    }

    private int count() {
        synchronized (scripts) {
            return scripts.size();
        }
    }
}
