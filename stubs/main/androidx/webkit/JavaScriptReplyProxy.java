// Stand-in for androidx.webkit (see WebViewFeature): the page's reply channel.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
