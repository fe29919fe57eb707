package com.quarenia.quarenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.lanvaria.IdentityVault.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.FingerprintStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, FingerprintStandIn.class})
public class VaultTest {
    private static final String SECURE = "{\"key\":\"s\",\"type\":\"SecureStorage\"}";
    private static final String PASSCODE = "{\"key\":\"p\",\"type\":\"CustomPasscode\",\"lockAfterBackgrounded\":1000}";
    private static final String BIO = "{\"key\":\"b\",\"type\":\"DeviceSecurity\",\"deviceSecurityType\":\"Biometrics\"}";
    private AppHost host;
    private int calls;

    @Before
    public void start() {
        host = new AppHost();
        Device.device.clearBiometricsLock();
    }

    /** Runs a VaultPlugin action with the config and further arguments, and answers the scripts. */
    private String exec(String action, String config, String... args) {
        StringBuilder array = new StringBuilder("[").append(config);
        for (String arg : args) {
            array.append(',').append(JSONObject.quote(arg));
        }
        return host.exec("V" + ++calls, "IdentityVault", action, array.append(']').toString());
    }

    private static void ok(String script) {
        assertTrue(script, script.contains(",true,1,"));
    }

    private static void fails(String script, String error) {
        assertTrue(script, script.contains(",false,9,[{\"code\":" + error));
    }

    private String prompt(String config, String finger) {
        exec("requestBiometricPrompt", config);
        host.device(finger);
        return String.join("\n", host.settle());
    }

    @Test
    public void valuesAreKeptAcrossARestart() {
        assertTrue(exec("doesVaultExist", SECURE).contains("[\"false\"]"));
        ok(exec("setup", SECURE));
        ok(exec("setValue", SECURE, "a", "1"));
        ok(exec("setValue", SECURE, "b", "2"));
        ok(exec("removeValue", SECURE, "b"));
        assertTrue(exec("getKeys", SECURE).contains("[\"[\\\"a\\\"]\"]"));
        host.device("restart");
        ok(exec("setup", SECURE));
        assertTrue(exec("doesVaultExist", SECURE).contains("[\"true\"]"));
        assertTrue(exec("getValue", SECURE, "a").contains("[\"1\"]"));
        assertTrue(exec("getValue", SECURE, "zz").contains("[null]"));
        assertTrue(exec("isEmpty", SECURE).contains("[\"false\"]"));
        ok(exec("clear", SECURE));
        assertTrue(exec("isEmpty", SECURE).contains("[\"true\"]"));
    }

    @Test
    public void exportedValuesImportIntoAnotherVault() {
        String memory = "{\"key\":\"m\",\"type\":\"InMemory\"}";
        exec("setup", SECURE);
        exec("setValue", SECURE, "a", "1");
        String exported = exec("exportVault", SECURE);
        assertTrue(exported, exported.contains("[\"{\\\"a\\\":\\\"1\\\"}\"]"));
        exec("setup", memory);
        ok(exec("importVault", memory, "{\"x\":\"9\"}"));
        assertTrue(exec("getKeys", memory).contains("[\"[\\\"x\\\"]\"]"));
        exec("lock", memory);
        exec("unlock", memory);
        assertTrue(exec("isEmpty", memory).contains("[\"true\"]"));
        fails(exec("importVault", memory, "not json"), "1");
    }

    @Test
    public void updateConfigReachesOnConfigChanged() {
        exec("setup", SECURE);
        exec("onConfigChanged", SECURE);
        String changed = "{\"key\":\"s\",\"type\":\"SecureStorage\",\"lockAfterBackgrounded\":5}";
        String scripts = exec("updateConfig", changed);
        assertTrue(scripts, scripts.contains("lockAfterBackgrounded"));
        assertTrue(exec("getVaultConfig", SECURE).contains("lockAfterBackgrounded\\\":5"));
        String again = exec("updateConfig", changed.replace("5", "7"));
        assertTrue(again, again.contains("lockAfterBackgrounded\\\":7"));
    }

    @Test
    public void customPasscodeLocksAndUnlocks() {
        exec("onLock", PASSCODE);
        exec("onUnlock", PASSCODE);
        exec("setup", PASSCODE);
        fails(exec("setValue", PASSCODE, "a", "1"), "0");
        ok(exec("setCustomPasscode", PASSCODE, "1234"));
        assertTrue(exec("unlock", PASSCODE).contains("callbackFromNative('V2',true,1,[null],true)"));
        ok(exec("setValue", PASSCODE, "a", "1"));
        assertTrue(exec("lock", PASSCODE).contains("callbackFromNative('V1',true,1,[\"{\\\"timeout\\\":false}\"],true)"));
        assertTrue(exec("isLocked", PASSCODE).contains("[\"true\"]"));
        fails(exec("getValue", PASSCODE, "a"), "0");
        fails(exec("setCustomPasscode", PASSCODE, "9999"), "0");
        ok(exec("setCustomPasscode", PASSCODE, "1234"));
        ok(exec("unlock", PASSCODE));
        assertTrue(exec("getValue", PASSCODE, "a").contains("[\"1\"]"));
    }

    @Test
    public void aVaultLocksAfterItsTimeInTheBackground() {
        exec("onLock", PASSCODE);
        exec("setup", PASSCODE);
        exec("setCustomPasscode", PASSCODE, "1234");
        exec("unlock", PASSCODE);
        host.device("background 500");
        assertTrue(exec("isLocked", PASSCODE).contains("[\"false\"]"));
        host.device("background 1500");
        assertTrue(String.join("\n", host.settle()).contains("{\\\"timeout\\\":true}"));
        assertTrue(exec("isLocked", PASSCODE).contains("[\"true\"]"));
    }

    @Test
    public void strongDeviceSecurityUnlocksAfterTheFingerprint() {
        exec("onError", BIO);
        exec("setup", BIO);
        fails(exec("unlock", BIO), "0");
        ok(prompt(BIO, "finger pass"));
        ok(exec("unlock", BIO));
        exec("setValue", BIO, "t", "x");
        exec("lock", BIO);
        String cancelled = prompt(BIO, "finger fail 10");
        assertTrue(cancelled, cancelled.contains("callbackFromNative('V1',false,9,[{\"code\":6,"));
        fails(cancelled, "6");
        ok(prompt(BIO, "finger pass"));
        ok(exec("unlock", BIO));
        assertTrue(exec("getValue", BIO, "t").contains("[\"x\"]"));
    }

    @Test
    public void thePromptOutlivesANewFingerprintAndATurn() {
        exec("setup", BIO);
        prompt(BIO, "finger fail 10");
        host.device("finger enroll");
        fails(exec("requestBiometricPrompt", BIO), "2");
        exec("requestBiometricPrompt", BIO);
        host.device("rotate");
        host.device("finger pass");
        ok(String.join("\n", host.settle()));
    }

    @Test
    public void weakDeviceSecurityUnlocksAfterTheFingerprint() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE, false);
        String both = "{\"key\":\"w\",\"type\":\"DeviceSecurity\",\"deviceSecurityType\":\"Both\"}";
        exec("setup", both);
        fails(exec("unlock", both), "0");
        ok(prompt(both, "finger pass"));
        ok(exec("unlock", both));
    }

    @Test
    public void aLockoutAnswersWithoutAPrompt() {
        exec("setup", BIO);
        fails(prompt(BIO, "finger fail 7"), "5");
        String refused = exec("requestBiometricPrompt", BIO);
        assertFalse(FingerprintStandIn.showing());
        fails(refused, "5");
    }

    @Test
    public void anotherDeviceSecurityTypeMigratesTheVault() {
        exec("setup", BIO);
        prompt(BIO, "finger pass");
        exec("unlock", BIO);
        exec("setValue", BIO, "t", "x");
        host.device("restart");
        String both = BIO.replace("Biometrics", "Both");
        exec("onError", both);
        String migrated = exec("setup", both);
        assertTrue(migrated, migrated.contains("callbackFromNative('V5',false,9,[{\"code\":2,"));
        fails(migrated, "2");
        ok(prompt(both, "finger pass"));
        ok(exec("unlock", both));
        assertTrue(exec("isEmpty", both).contains("[\"true\"]"));
    }

    @Test
    public void theLoggerSendsWhatTheLevelAllows() {
        exec("IVLoggerInit", SECURE);
        exec("IVLoggerSetLoggingLevel", "{\"key\":\"x\"}");
        String error = exec("nope", SECURE);
        assertTrue(error, error.contains("{\\\"message\\\":\\\"Method not found: nope\\\",\\\"logType\\\":\\\"error\\\"}"));
        fails(error, "0");
        assertFalse(exec("IVLoggerSetLoggingLevel", "{}").contains("debug"));
        host.exec("L", "IdentityVault", "IVLoggerSetLoggingLevel", "[2]");
        assertTrue(exec("IVLoggerSetLoggingLevel", "{}").contains("debug"));
    }

    @Test
    public void aConfigWithoutKeyIsRefused() {
        String missing = exec("setup", "{\"type\":\"SecureStorage\"}");
        assertTrue(missing, missing.contains("Config object is missing the required 'key' property."));
        fails(missing, "1");
    }
}
