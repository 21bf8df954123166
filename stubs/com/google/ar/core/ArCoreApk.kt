// Stand-in for ARCore's ArCoreApk: whether this device has ARCore, as the scene file (system
// property arcore.scene) says; no scene is a device without ARCore.
package com.google.ar.core

import android.content.Context

class ArCoreApk private constructor() {
  enum class Availability(val isSupported: Boolean, val isTransient: Boolean) {
    UNKNOWN_ERROR(false, false),
    UNKNOWN_CHECKING(false, true),
    UNKNOWN_TIMED_OUT(false, false),
    UNSUPPORTED_DEVICE_NOT_CAPABLE(false, false),
    SUPPORTED_NOT_INSTALLED(true, false),
    SUPPORTED_APK_TOO_OLD(true, false),
    SUPPORTED_INSTALLED(true, false),
  }

  fun checkAvailability(context: Context): Availability =
    Scene.load()?.availability ?: Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE

  companion object {
    private val instance = ArCoreApk()

    @JvmStatic
    fun getInstance() = instance
  }
}
