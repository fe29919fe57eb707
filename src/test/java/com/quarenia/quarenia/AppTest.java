/*
 * Checks the app under AppHost. It confirms that MainActivity's bridge holds its Capacitor and
 * Cordova plugins, that the photo picker reports a picked photo to a photoPicked listener, and
 * that it sends nothing on cancel. Each test gets a fresh AppHost from the @Before method.
 */
package com.quarenia.quarenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.MediaStore;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.FingerprintStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, FingerprintStandIn.class})
public class AppTest {
    private AppHost host;

    @Before
    public void start() {
        host = new AppHost();
    }

    @Test
    public void startsWithAllFourPlugins() throws Exception {
        assertNotNull(host.bridge().getPlugin("PhotoPicker"));
        assertNotNull(host.bridge().getPlugin("AuthConnect"));
        // The Cordova plugins hang off the bridge's private cordovaWebView field, which is read by
        // reflection.
        Field field = host.bridge().getClass().getDeclaredField("cordovaWebView");
        field.setAccessible(true);
        CordovaWebView cordova = (CordovaWebView) field.get(host.bridge());
        assertNotNull(cordova.getPluginManager().getPlugin("IdentityVault"));
        assertNotNull(cordova.getPluginManager().getPlugin("TMXProfiling"));
    }

    @Test
    public void pickPhotoResolvesAndSendsThePickedUri() {
        host.call("1", "PhotoPicker", "addListener", "{\"eventName\":\"photoPicked\"}");
        // pickPhoto resolves at once, before any photo is chosen, and the picked URI arrives later
        // on the listener's callbackId 1.
        assertTrue(host.call("2", "PhotoPicker", "pickPhoto", "{}").contains("\"callbackId\":\"2\",\"pluginId\":\"PhotoPicker\",\"methodName\":\"pickPhoto\",\"success\":true"));
        Intent picker = shadowOf(host.controller.get()).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        host.device("picker content://media/picker/0/1");
        // The expected text writes each slash as \/ because the JSON serializer escapes slashes.
        assertTrue(String.join("\n", host.settle()).contains("\"callbackId\":\"1\",\"pluginId\":\"PhotoPicker\",\"methodName\":\"addListener\",\"success\":true,\"data\":{\"uri\":\"content:\\/\\/media\\/picker\\/0\\/1\"}"));
    }

    @Test
    public void pickVideoCancelledSendsNoEvent() {
        host.call("1", "PhotoPicker", "addListener", "{\"eventName\":\"photoPicked\"}");
        assertTrue(host.call("2", "PhotoPicker", "pickVideo", "{}").contains("\"success\":true"));
        Intent picker = shadowOf(host.controller.get()).peekNextStartedActivityForResult().intent;
        assertEquals("video/*", picker.getType());
        host.device("picker cancel");
        assertFalse(String.join("\n", host.settle()).contains("photoPicked"));
        // A second settle that returns nothing shows that no event arrives late either.
        assertTrue(host.settle().isEmpty());
    }
}
