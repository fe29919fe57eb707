package com.quarenia.quarenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.FingerprintStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, FingerprintStandIn.class})
public class AuthConnectTest {
    private AppHost host;
    private String server;

    @Before
    public void start() {
        host = new AppHost();
        server = AppHost.signIn.url();
    }

    /** The call's answer as the web layer receives it: {"success", "data" or "error"}. */
    private JSONObject call(String method, String options) throws Exception {
        String script = host.call("1", "AuthConnect", method, options);
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    private JSONObject data(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** Logs in through the stand-in's authorize page with a PKCE key from the plugin. */
    private JSONObject login(String clientId) throws Exception {
        JSONObject manifest = data("fetchManifest", "{\"discoveryUrl\":\"" + server + "/.well-known/openid-configuration\"}");
        JSONObject pkce = data("getPKCEKey", "{}");
        String authorize = manifest.getString("authorization_endpoint") + "?response_type=code&client_id=" + clientId
                + "&redirect_uri=com.quarenia.quarenia%3A%2F%2Flogin&state=s1&code_challenge_method=S256&code_challenge=" + pkce.getString("challenge");
        JSONObject provider = new JSONObject().put("url", authorize)
                .put("logoutUrl", manifest.getString("end_session_endpoint") + "?post_logout_redirect_uri=com.quarenia.quarenia%3A%2F%2Flogout");
        JSONObject tokenProvider = new JSONObject().put("url", manifest.getString("token_endpoint")).put("params", new JSONObject()
                .put("grant_type", "authorization_code").put("client_id", "app").put("code_verifier", pkce.getString("verifier")));
        return call("login", new JSONObject().put("provider", provider).put("tokenProvider", tokenProvider).toString());
    }

    @Test
    public void randomStringHasTheAskedLength() throws Exception {
        String random = data("getRandomString", "{\"length\":12}").getString("random");
        assertTrue(random, random.matches("[A-Za-z0-9]{12}"));
    }

    @Test
    public void setupKeepsTheConfigForPlatformCapacitor() throws Exception {
        assertEquals("AuthConnect is not setup. Call setup first.", error("getConfig", "{}"));
        assertEquals("{\"available\":false}", data("isAccessTokenAvailable", "{\"auth\":{}}").toString());
        data("setup", "{\"config\":{\"authConfig\":\"general\",\"platform\":\"web\"}}");
        assertEquals("{\"authConfig\":\"general\",\"platform\":\"capacitor\"}", data("getConfig", "{}").toString());
    }

    @Test
    public void loginAnswersTokensThatTheTokenCallsRead() throws Exception {
        data("setup", "{\"config\":{}}");
        JSONObject auth = login("app").getJSONObject("data");
        String a = "{\"auth\":" + auth + "}";
        String access = data("getToken", "{\"tokenType\":\"access\",\"auth\":" + auth + "}").getString("token");
        assertEquals(auth.getString("accessToken"), access);
        JSONObject claims = data("decodeToken", "{\"tokenType\":\"ID\",\"auth\":" + auth + "}");
        assertEquals("user-1", claims.getString("sub"));
        assertEquals("app", claims.getString("aud"));
        assertEquals(auth.getLong("receivedAt") + 300_000, data("getAccessTokenExpiration", a).getLong("expiration"));
        assertFalse(data("isAccessTokenExpired", a).getBoolean("expired"));
        assertTrue(data("isRefreshTokenAvailable", a).getBoolean("available"));
        assertTrue(data("isAccessTokenAvailable", a).getBoolean("available"));

        JSONObject expired = data("expire", a);
        assertTrue(data("isAccessTokenExpired", "{\"auth\":" + expired + "}").getBoolean("expired"));

        JSONObject refreshed = data("refreshSession", a);
        assertNotEquals(access, refreshed.getString("accessToken"));
        assertEquals(auth.getString("refreshToken"), refreshed.getString("refreshToken"));

        assertTrue(call("logout", a).getBoolean("success"));
    }

    @Test
    public void loginFailsWithTheRedirectsError() throws Exception {
        data("setup", "{\"config\":{}}");
        JSONObject answer = login("");
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.toString(), answer.getJSONObject("error").getString("message").contains("invalid_request"));
    }

    @Test
    public void missingOrInvalidArgumentsAreRejected() throws Exception {
        assertEquals("length is missing", error("getRandomString", "{}"));
        assertEquals("discoveryUrl is missing", error("fetchManifest", "{}"));
        data("setup", "{\"config\":{}}");
        assertEquals("Token type is missing", error("getToken", "{\"auth\":{}}"));
        assertEquals("Invalid token type", error("decodeToken", "{\"tokenType\":\"nope\",\"auth\":{}}"));
    }
}
