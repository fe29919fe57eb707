package com.quarenia.quarenia.plugins;

import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Photo picking with the system Photo Picker.
 * An Activity Result contract is used to invoke the action/intent to select a photo or video.
 * The contract is registered when the plugin is loaded.
 */
@CapacitorPlugin(name = "PhotoPicker")
public class PhotoPickerPlugin extends Plugin {

  /**
   * Set only in load(). Both pick methods use it and assume load() has already run.
   */
  private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

  /**
   * Register contract when the plugin is loaded.
   */
  @Override
  public void load() {
    // AndroidX allows registerForActivityResult only before the activity reaches STARTED, so it is
    // registered once here.
    pickMedia = getActivity().registerForActivityResult(
        new ActivityResultContracts.PickVisualMedia(),
        uri -> {
          // A null uri means the picker was closed without a choice. No event is sent then.
          if (uri != null) {
            JSObject ret = new JSObject();
            ret.put("uri", uri.toString()); // Convert Uri to String for Capacitor
            notifyListeners("photoPicked", ret);
          } else {
            Log.d("PhotoPicker", "No media selected");
          }
        }
    );
  }

  /**
   * Photos only.
   *
   */
  @PluginMethod
  public void pickPhoto(PluginCall call) {
    // The call is resolved as soon as the picker opens. The chosen uri arrives later as a
    // "photoPicked" event.
    pickMedia.launch(
        new PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
            .build()
    );
    call.resolve();
  }

  /**
   * Videos only.
   *
   */
  @PluginMethod
  public void pickVideo(PluginCall call) {
    pickMedia.launch(
        new PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
            .build()
    );
    call.resolve();
  }

}
