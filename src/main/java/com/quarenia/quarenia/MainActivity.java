package com.quarenia.quarenia;

import android.os.Bundle;

import com.quarenia.quarenia.plugins.PhotoPickerPlugin;
import com.getcapacitor.BridgeActivity;

/**
 * Main Activity that registers the PhotoPickerPlugin and extends Capacitor's BridgeActivity.
 *
 * This activity serves as the entry point for the application and initializes the Capacitor bridge
 * with the custom PhotoPickerPlugin.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers the "PhotoPicker" plugin with the bridge so the web layer can call pickPhoto
        // and pickVideo. It must come before super.onCreate, which builds the bridge.
        this.registerPlugin(PhotoPickerPlugin.class); // Register our custom PhotoPickerPlugin
        super.onCreate(savedInstanceState);
    }
}
