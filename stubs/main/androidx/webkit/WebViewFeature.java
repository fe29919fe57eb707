// Stand-in for androidx.webkit, which no registry here serves: the WebView under Robolectric
// supports none of these features, so Capacitor falls back to addJavascriptInterface and
// evaluateJavascript.
package androidx.webkit;

public class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
